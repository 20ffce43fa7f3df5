/*
 * Sends a mini program card for the release build, carrying its id, page path and a fallback
 * webpage link, along with the task's title, description, scene and thumbnail.
 */
package com.brilavan.social.wechat;

import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

public class ShareMiniProgramAction implements Runnable {
    public final WeChatApi.ShareMiniProgramTask task;

    public ShareMiniProgramAction(WeChatApi.ShareMiniProgramTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Installed before sending; onResp_SendMessage reports to whichever callback the most
        // recent share left here.
        this.task.api.mShareCallback = this.task.callback;
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = this.task.webpageUrl;// 兼容低版本的网页链接
        miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = this.task.userName;     // 小程序原始id
        miniProgramObj.path = this.task.path;            //小程序页面路径
        this.task.api.sendMessageToWX(this.task.title, this.task.description, this.task.scene, this.task.bitmap, miniProgramObj);
    }
}
