/*
 * Holds the token set from WeChat's access-token exchange. parseFrom fills the fields and records
 * in localRetCode how parsing ended, and getHashMap exports them. loginTimeMillis plus expiresIn
 * times 1000 gives the expiry instant, which the tests push into the past to force a refresh.
 */
package com.brilavan.social.wechat;

import com.brilavan.social.SocialLoginResult;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信access_token结果（获取id和token）
 */
public class WeChatLoginAccessTokenResult extends SocialLoginResult {
    public enum LocalRetCode {
        ERR_OK, ERR_HTTP, ERR_JSON, ERR_WECHAT
    }

    public String accessToken;
    public String openid;
    public String refreshToken;
    /**
     * access_token有效期（秒）
     */
    public long expiresIn;
    /**
     * 获取access_token的时间（毫秒）
     */
    public long loginTimeMillis;
    /**
     * Stays ERR_HTTP until parseFrom runs, so a result that was never parsed reads as a transport
     * failure.
     */
    public LocalRetCode localRetCode = LocalRetCode.ERR_HTTP;

    /**
     * 解析微信oauth2/access_token或refresh_token的应答，成功时记下当前时间为登录时间。
     * 应答含errcode时为ERR_WECHAT，不是JSON或缺少字段时为ERR_JSON。
     */
    public void parseFrom(String content) {
        try {
            JSONObject json = new JSONObject(content);
            if (json.has("errcode")) {
                localRetCode = LocalRetCode.ERR_WECHAT;
                // Returns before touching the fields, so an error answer leaves any earlier token
                // values in place.
                return;
            }
            accessToken = json.getString("access_token");
            openid = json.getString("openid");
            refreshToken = json.getString("refresh_token");
            expiresIn = json.getLong("expires_in");
            loginTimeMillis = System.currentTimeMillis();
            // Reached only after every field has parsed; a missing key throws earlier and ends in
            // ERR_JSON, though keys read before it have already been stored.
            localRetCode = LocalRetCode.ERR_OK;
        } catch (JSONException e) {
            localRetCode = LocalRetCode.ERR_JSON;
        }
    }

    @Override
    public void getHashMap(HashMap<String, String> outMap) {
        // Token fields go in ahead of the base fields; a null token stores a null value, and an
        // expiresIn of 7200 becomes the string 7200.
        outMap.put("accessToken", accessToken);
        outMap.put("openid", openid);
        outMap.put("refreshToken", refreshToken);
        outMap.put("expiresIn", String.valueOf(expiresIn));
        super.getHashMap(outMap);
    }
}
