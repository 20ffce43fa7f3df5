package com.brilavan.social;

/**
 * 社交用户信息基类
 */
public class SocialUserInfo extends SocialLoginResult {
}
