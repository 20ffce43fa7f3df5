/*
 * Base result handed to social callbacks: a status code and a reason with accessors, plus
 * getHashMap, which the token and auth results extend with their own fields before calling up.
 */
package com.brilavan.social;

import java.util.HashMap;

/**
 * 社交结果基类：结果码与原因。
 * 各结果类（登录、用户信息、分享、授权、令牌）共用此类的retCode和reason。
 */
public class SocialLoginResult {
    /**
     * 结果码：0失败，1成功，2取消
     */
    public int retCode = 0;
    /**
     * Starts empty rather than null, so getHashMap stores a null reason only if setReason was
     * given one.
     */
    public String reason = "";

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Writes into the caller's map and overwrites any existing retCode and reason entries.
     */
    public void getHashMap(HashMap<String, String> outMap) {
        outMap.put("retCode", String.valueOf(retCode));
        outMap.put("reason", reason);
    }
}
