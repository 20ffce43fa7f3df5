/*
 * Sends the task's bitmap as an image share, also passing it as the thumbnail, after installing
 * the task's callback so the share response reaches it.
 */
package com.brilavan.social.wechat;

import com.tencent.mm.opensdk.modelmsg.WXImageObject;

public class ShareImageAction implements Runnable {
    public final WeChatApi.ShareImageTask task;

    public ShareImageAction(WeChatApi.ShareImageTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.api.mShareCallback = this.task.callback;
        WXImageObject imgObj = new WXImageObject(this.task.bitmap);
        this.task.api.sendMessageToWX(this.task.title, this.task.description, this.task.scene, this.task.bitmap, imgObj);
    }
}
