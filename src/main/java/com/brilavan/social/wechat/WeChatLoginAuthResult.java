/*
 * Carries the fields of WeChat's authorization answer and exports them under keys matching the
 * field names, followed by retCode and reason from the base class.
 */
package com.brilavan.social.wechat;

import com.brilavan.social.SocialLoginResult;

import java.util.HashMap;

/**
 * 微信授权结果（code获取）
 */
public class WeChatLoginAuthResult extends SocialLoginResult {
    public String code;
    public String state;
    public String url;
    public String lang;
    public String country;

    @Override
    public void getHashMap(HashMap<String, String> outMap) {
        outMap.put("code", code);
        outMap.put("state", state);
        outMap.put("url", url);
        outMap.put("lang", lang);
        outMap.put("country", country);
        super.getHashMap(outMap);
    }
}
