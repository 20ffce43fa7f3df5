/*
 * Routes an activity's creation and its later intents to a globally registered callback when the
 * static field is set. Otherwise they go to the WeChat SDK, which handles each intent with a fresh
 * WeChatEventHandler.
 */
package com.brilavan.social.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatActivityHandler {
    public static WeChatActivityHandlerCallback mWeChatActivityHandlerCallback;

    public IWXAPI api;

    public void onCreate(Context context) {
        // 未设置回调时，直接由微信SDK处理
        if (mWeChatActivityHandlerCallback == null) {
            api = WXAPIFactory.createWXAPI(context, WeChatApi.APP_ID);
            // The context must be an Activity, because its launching intent is read through this
            // cast.
            api.handleIntent(((Activity) context).getIntent(), new WeChatEventHandler());
        } else {
            mWeChatActivityHandlerCallback.onCreate(context);
        }
    }

    public void onNewIntent(Intent intent) {
        // 未设置回调时，直接由微信SDK处理
        if (mWeChatActivityHandlerCallback == null) {
            // The api field is created only in onCreate's no-callback branch, so this path relies
            // on that branch having run first.
            api.handleIntent(intent, new WeChatEventHandler());
        } else {
            mWeChatActivityHandlerCallback.onNewIntent(intent);
        }
    }

    public interface WeChatActivityHandlerCallback {
        void onCreate(Context context);

        void onNewIntent(Intent intent);
    }
}
