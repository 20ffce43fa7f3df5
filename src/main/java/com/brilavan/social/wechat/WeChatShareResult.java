package com.brilavan.social.wechat;

import com.brilavan.social.SocialLoginResult;

/**
 * 微信分享结果
 */
public class WeChatShareResult extends SocialLoginResult {
}
