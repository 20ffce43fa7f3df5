/*
 * Holds a WeChat user profile parsed from a JSON string, plus an access token that is set
 * separately. It exports all of them as a string map.
 */
package com.brilavan.social.wechat;

import com.brilavan.social.SocialUserInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息
 */
public class WeChatUserInfo extends SocialUserInfo {

    /**
     * 普通用户的标识
     */
    public String openid;
    /**
     * 普通用户的昵称
     */
    public String nickname;
    /**
     * 普通用户的性别
     */
    public int sex;
    /**
     * 普通用户城市
     */
    public String city;
    /**
     * 普通用户所在省份
     */
    public String province;
    /**
     * 普通用户所在国家
     */
    public String country;
    /**
     * 用户头像URL
     */
    public String headimgUrl;
    /**
     * 用户统一标识
     */
    public String unionid;
    /**
     * wechat access token
     */
    public String accesstoken;


    public void setToken(String accesstoken) {
        this.accesstoken = accesstoken;
    }

    public boolean parse(String text) {
        if (text != null && text.length() > 0) {
            try {
                JSONObject json = new JSONObject(text);
                // Only the presence of openid decides success. If any later key is missing or has
                // the wrong type, getString or getInt throws JSONException and parse returns
                // false, but fields assigned before that key keep their new values.
                if (json.has("openid")) {
                    this.openid = json.getString("openid");
                    this.nickname = json.getString("nickname");
                    this.sex = json.getInt("sex");
                    this.city = json.getString("city");
                    this.province = json.getString("province");
                    this.country = json.getString("country");
                    this.headimgUrl = json.getString("headimgurl");
                    this.unionid = json.getString("unionid");
                    // On success the result code becomes 1 with a success message; the failure
                    // paths leave the code and reason unchanged.
                    this.setRetCode(1);
                    this.setReason("获取用户信息成功");
                    return true;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void getHashMap(HashMap<String, String> outMap) {
        // Base fields go in first, so the keys below overwrite any base entries with the same
        // names.
        super.getHashMap(outMap);
        outMap.put("openid", openid);
        outMap.put("nickname", nickname);
        outMap.put("province", province);
        outMap.put("city", city);
        outMap.put("country", country);
        // The map key is headimgUrl, unlike the JSON key headimgurl read in parse.
        outMap.put("headimgUrl", headimgUrl);
        outMap.put("unionid", unionid);
        // The sex field is exported as decimal text and stays 0 if parse never succeeded.
        outMap.put("sex", String.valueOf(sex));
        // The access token comes only from setToken, so it is null until that is called.
        outMap.put("accesstoken", accesstoken);
    }

}
