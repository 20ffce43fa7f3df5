/*
 * Sends a video share that carries only the task's video URL, with its title, description, scene
 * and thumbnail, after installing the task's callback for the response.
 */
package com.brilavan.social.wechat;

import com.tencent.mm.opensdk.modelmsg.WXVideoObject;

public class ShareVideoAction implements Runnable {
    public final WeChatApi.ShareVideoTask task;

    public ShareVideoAction(WeChatApi.ShareVideoTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.api.mShareCallback = this.task.callback;
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = this.task.videoUrl;
        this.task.api.sendMessageToWX(this.task.title, this.task.description, this.task.scene, this.task.bitmap, video);
    }
}
