/*
 * Sends a webpage share for the task's URL with its title, description, scene and thumbnail, after
 * installing the task's callback so the response reaches it.
 */
package com.brilavan.social.wechat;

import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

public class ShareWebpageAction implements Runnable {
    public final WeChatApi.ShareWebpageTask task;

    public ShareWebpageAction(WeChatApi.ShareWebpageTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.api.mShareCallback = this.task.callback;
        WXWebpageObject webpage = new WXWebpageObject(this.task.url);
        this.task.api.sendMessageToWX(this.task.title, this.task.description, this.task.scene, this.task.bitmap, webpage);
    }
}
