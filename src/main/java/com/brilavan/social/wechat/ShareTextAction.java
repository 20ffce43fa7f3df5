/*
 * Sends a plain-text share with no thumbnail, after installing the task's callback so the share
 * response reaches it.
 */
package com.brilavan.social.wechat;

import com.tencent.mm.opensdk.modelmsg.WXTextObject;

public class ShareTextAction implements Runnable {
    public final WeChatApi.ShareTextTask task;

    public ShareTextAction(WeChatApi.ShareTextTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.api.mShareCallback = this.task.callback;
        // A non-empty description wins, else the title: description "" with title "Hi" shares
        // "Hi".
        String text = this.task.description.length() > 0 ? this.task.description : this.task.title;
        // 初始化一个WXTextObject对象，填写分享的文本内容
        WXTextObject textObj = new WXTextObject(text);
        this.task.api.sendMessageToWX(this.task.title, this.task.description, this.task.scene, null, textObj);
    }
}
