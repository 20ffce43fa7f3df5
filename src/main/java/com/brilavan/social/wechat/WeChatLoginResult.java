/*
 * Holds the two stages of a WeChat login: the auth-code part and the access-token part. It
 * flattens both, together with the base class fields, into one string map.
 */
package com.brilavan.social.wechat;

import com.brilavan.social.SocialLoginResult;

import java.util.HashMap;

/**
 * 微信登录数据
 */
public class WeChatLoginResult extends SocialLoginResult {
    /**
     * code获取
     */
    public WeChatLoginAuthResult weChatLoginAuthResult = new WeChatLoginAuthResult();
    /**
     * 获取id和token
     */
    public WeChatLoginAccessTokenResult weChatLoginAccessTokenResult = new WeChatLoginAccessTokenResult();


    public WeChatLoginAccessTokenResult getWeChatLoginAccessTokenResult() {
        return weChatLoginAccessTokenResult;
    }

    public WeChatLoginAuthResult getWeChatLoginAuthResult() {
        return weChatLoginAuthResult;
    }

    @Override
    public void getHashMap(HashMap<String, String> outMap) {
        weChatLoginAuthResult.getHashMap(outMap);
        weChatLoginAccessTokenResult.getHashMap(outMap);
        // Base fields are written last, so they overwrite any same-named keys put by the two
        // parts.
        super.getHashMap(outMap);
    }
}
