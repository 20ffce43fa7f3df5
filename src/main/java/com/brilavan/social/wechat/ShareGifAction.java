/*
 * Sends the task's file path as an emoji share through the shared API object, with the task's
 * title, description, scene and thumbnail.
 */
package com.brilavan.social.wechat;

import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;

public class ShareGifAction implements Runnable {
    public final WeChatApi.ShareGifTask task;

    public ShareGifAction(WeChatApi.ShareGifTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Set before sending so the later share response reaches this task's callback instead of
        // an earlier share's.
        this.task.api.mShareCallback = this.task.callback;
        WXEmojiObject emojiObj = new WXEmojiObject();
        emojiObj.emojiPath = this.task.emojiPath;
        this.task.api.sendMessageToWX(this.task.title, this.task.description, this.task.scene, this.task.bitmap, emojiObj);
    }
}
