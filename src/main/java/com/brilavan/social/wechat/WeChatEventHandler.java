/*
 * Routes WeChat answers by command type to the WeChatApi singleton: auth answers go to
 * onResp_SendAuth and message-send answers to onResp_SendMessage. Incoming requests and every
 * other answer type are dropped.
 */
package com.brilavan.social.wechat;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 把微信的应答交给WeChatApi：授权登录和分享
 */
public class WeChatEventHandler implements IWXAPIEventHandler {
    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                WeChatApi.getInstance().onResp_SendAuth(baseResp);
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                WeChatApi.getInstance().onResp_SendMessage(baseResp);
                break;
            default:
                break;
        }
    }
}
