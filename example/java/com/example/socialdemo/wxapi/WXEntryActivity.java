/*
 * Each instance owns its own WeChatActivityHandler and forwards both entry points to it: onCreate
 * with the activity itself and onNewIntent with the newly arrived intent.
 */
package com.example.socialdemo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brilavan.social.wechat.WeChatActivityHandler;

/**
 * The activity WeChat answers to: it hands its intents to WeChatActivityHandler.
 */
public class WXEntryActivity extends Activity {
    private final WeChatActivityHandler handler = new WeChatActivityHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler.onCreate(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this answer rather than the one
        // that first created the activity.
        setIntent(intent);
        handler.onNewIntent(intent);
    }
}
