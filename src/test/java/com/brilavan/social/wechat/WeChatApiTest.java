/*
 * Exercises WeChatApi against WeChatApp and WeChatServer under Robolectric, with HttpClient
 * pointed at the server through the base-URL property. setUp clears the singleton and its static
 * IDs so each test starts uninitialized. Helpers wrap each asynchronous call: they start it, pump
 * WeChatApp until the matching callback list grows, then return the new entry. Tests cover config
 * loading from assets, from the config service and from its cache file, the login flow and token
 * reuse, the profile fetch, every share kind, the guards before init or without WeChat, and how
 * WXEntryActivity routes answers.
 */
package com.brilavan.social.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.brilavan.core.common.net.HttpClient;
import com.brilavan.core.kinetic.api.CoreManager;
import com.example.socialdemo.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import stubs.wechat.WeChatApp;
import stubs.wechat.WeChatServer;

@RunWith(RobolectricTestRunner.class)
public class WeChatApiTest {
    /**
     * The app ID that init is expected to read from the example app's assets for its own package.
     */
    private static final String APP_ID = "wxd0c0a7e5e1a2b3c4";

    private Application app;
    private WeChatServer server;
    private WeChatApp weChat;
    private WeChatApi api;
    /**
     * Every login and share callback lands here; helpers index by the size before the call, so
     * earlier entries from the same test stay put.
     */
    private final List<WeChatLoginResult> logins = new ArrayList<>();
    private final List<WeChatShareResult> shares = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CoreManager.getInstance().init(app);
        server = new WeChatServer();
        System.setProperty(HttpClient.BASE_URL_PROPERTY, server.start());
        weChat = WeChatApp.install(app, server);
        // These statics outlive a test in the same JVM, so without the reset a previous test's IDs
        // and activity callback would leak into the next.
        WeChatApi.mInstance = null;
        WeChatApi.APP_ID = "";
        WeChatApi.APP_SECRET = "";
        WeChatApi.MCH_ID = "";
        WeChatActivityHandler.mWeChatActivityHandlerCallback = null;
        api = WeChatApi.getInstance();
    }

    /** The setting stays on this machine after the test, for requests still under way. */
    @After
    public void tearDown() {
        server.stop();
    }

    /** Hands CoreManager an app of another package, installed beside this one. */
    private void runAsPackage(String packageName) {
        PackageInfo other = new PackageInfo();
        other.packageName = packageName;
        // Installed first so lookups by that package name find an installed package.
        shadowOf(app.getPackageManager()).installPackage(other);
        CoreManager.getInstance().init(new Application() {
            {
                // Delegates everything to the real application, so only getPackageName differs.
                attachBaseContext(app);
            }

            @Override
            public String getPackageName() {
                return packageName;
            }
        });
    }

    /** init, waiting until the config service has answered too. */
    private List<Boolean> init() throws InterruptedException {
        List<Boolean> inited = new ArrayList<>();
        api.init(app, inited::add);
        // readFromFile turns non-empty once the service's answer is cached, which also happens
        // when the service does not know the package, so the wait ends in that case too.
        weChat.runUntil(() -> !api.readFromFile(app).isEmpty());
        return inited;
    }

    private WeChatLoginResult login() throws InterruptedException {
        // Remembering the size lets the helper run several times in one test and return only the
        // answer to this call.
        int before = logins.size();
        api.login(logins::add);
        weChat.runUntil(() -> logins.size() > before);
        return logins.get(before);
    }

    private WeChatShareResult share(Consumer<WeChatApi.ShareCallback> share) throws InterruptedException {
        int before = shares.size();
        share.accept(shares::add);
        weChat.runUntil(() -> shares.size() > before);
        return shares.get(before);
    }

    /**
     * 300x200 is wider than BitmapUtils.THUMB_SIZE; it is used wherever a share takes a thumbnail.
     */
    private static Bitmap thumb() {
        return Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void initReadsTheWxidsAssetsAtOnce() throws Exception {
        List<Boolean> inited = new ArrayList<>();
        api.init(app, inited::add);
        // The callback has already fired before init returns, so the assets alone suffice for the
        // app's own package.
        assertEquals(List.of(true), inited);
        assertTrue(api.isInited());
        assertEquals(APP_ID, api.getAppid());
        assertEquals("5f5b4dfe9e0ca4897da9ae26ba529328", WeChatApi.APP_SECRET);
        // MCH_ID arrives only with the config service's answer, so it is checked after mGetWXInfo
        // reaches 2, and the callback must not fire a second time.
        weChat.runUntil(() -> api.mGetWXInfo == 2);
        assertEquals("1900000109", WeChatApi.MCH_ID);
        assertEquals(List.of(true), inited);
    }

    @Test
    public void initFromTheConfigServiceWhenTheAssetsNameAnotherPackageThenFromItsCache() throws Exception {
        runAsPackage("com.example.otherdemo");
        List<Boolean> inited = new ArrayList<>();
        api.init(app, inited::add);
        // For another package nothing is delivered until the config service replies.
        assertTrue(inited.isEmpty());
        weChat.runUntil(() -> !inited.isEmpty());
        assertEquals("wx7b2e9f4c1d8a3e6b", api.getAppid());
        assertEquals("https://pay.otherdemo.example/notify", WeChatApi.NOTIFYURL);
        assertTrue(api.isInited());

        // Waits for the cache file before stopping the server; the second init must then find the
        // app ID with the service unreachable.
        weChat.runUntil(() -> !api.readFromFile(app).isEmpty());
        server.stop();
        // Only the instance and APP_ID are reset, leaving the cache file in place for the fresh
        // instance.
        WeChatApi.mInstance = null;
        WeChatApi.APP_ID = "";
        api = WeChatApi.getInstance();
        List<Boolean> cached = new ArrayList<>();
        api.init(app, cached::add);
        weChat.runUntil(() -> !cached.isEmpty());
        assertEquals("wx7b2e9f4c1d8a3e6b", api.getAppid());
    }

    @Test
    public void initWaitsWhenTheConfigServiceDoesNotKnowThePackage() throws Exception {
        runAsPackage("com.example.unknown");
        List<Boolean> inited = init();
        // The refusal is cached too, yet init neither calls back nor reports itself ready.
        assertTrue(api.readFromFile(app).contains("<resultCode>1</resultCode>"));
        assertTrue(inited.isEmpty());
        assertFalse(api.isInited());
    }

    @Test
    public void initAsksTheConfigServiceAgainAfterItWasUnreachable() throws Exception {
        runAsPackage("com.example.otherdemo");
        server.stop();
        List<Boolean> inited = new ArrayList<>();
        api.init(app, inited::add);
        // mGetWXInfo back at 0 marks the failed fetch as finished, after which a second init
        // against a new server retries it.
        weChat.runUntil(() -> api.mGetWXInfo == 0);
        server = new WeChatServer();
        System.setProperty(HttpClient.BASE_URL_PROPERTY, server.start());
        api.init(app, inited::add);
        weChat.runUntil(() -> inited.size() == 2);
        // Two true results are expected once the retry succeeds.
        assertEquals(List.of(true, true), inited);
        assertEquals("wx7b2e9f4c1d8a3e6b", api.getAppid());
    }

    @Test
    public void loginTradesWeChatsCodeForAnAccessToken() throws Exception {
        init();
        WeChatLoginResult result = login();
        assertEquals(1, result.getRetCode());
        assertEquals("登录微信成功", result.getReason());
        assertSame(result, api.getLoginResult());
        // The first recorded request is the SendAuth sent by login, and it must ask for the
        // user-info scope.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) weChat.requests.get(0)).scope);
        assertEquals(1, result.getWeChatLoginAuthResult().getRetCode());
        assertNotNull(result.getWeChatLoginAuthResult().code);
        // The expected openid comes from the server for this app ID, tying the token to the
        // credentials init loaded.
        assertEquals(server.openid(APP_ID), result.getWeChatLoginAccessTokenResult().openid);

        HashMap<String, String> map = new HashMap<>();
        // The map must hold the auth code, the token fields, and the base retCode and reason
        // together.
        result.getHashMap(map);
        assertEquals(result.getWeChatLoginAuthResult().code, map.get("code"));
        assertEquals(server.openid(APP_ID), map.get("openid"));
        assertEquals("7200", map.get("expiresIn"));
        assertEquals("1", map.get("retCode"));
        assertEquals("登录微信成功", map.get("reason"));
    }

    @Test
    public void loginFailsWhenCancelledRefusedOrUnreachable() throws Exception {
        init();
        // With cancel set, the expected outcome is retCode 2, the cancelled code from
        // SocialLoginResult.
        weChat.cancel = true;
        WeChatLoginResult cancelled = login();
        assertEquals(2, cancelled.getRetCode());
        assertEquals("授权登录取消", cancelled.getReason());

        weChat.cancel = false;
        // A wrong secret lets authorization pass, but the token exchange comes back with an
        // errcode, which parseFrom records as ERR_WECHAT and the reason names.
        WeChatApi.APP_SECRET = "not-the-secret";
        WeChatLoginResult refused = login();
        assertEquals(0, refused.getRetCode());
        assertEquals("登录微信失败，原因ERR_WECHAT", refused.getReason());

        // With the server gone HttpClient yields a null body and a different reason is expected;
        // no login result may survive these failures.
        server.stop();
        WeChatLoginResult unreachable = login();
        assertEquals(0, unreachable.getRetCode());
        assertEquals("登录微信失败，获取授权信息错误", unreachable.getReason());
        assertNull(api.getLoginResult());
    }

    @Test
    public void loginRejectsAnAnswerWhoseStateIsNotTheOneSent() throws Exception {
        init();
        api.login(logins::add);
        // A forged answer with a fresh valid code but a different state must still be refused.
        SendAuth.Resp forged = new SendAuth.Resp();
        forged.state = "forged";
        forged.code = server.newCode(APP_ID);
        weChat.send(app.getPackageName(), forged);
        // The rejection arrives synchronously from send, before any pumping.
        assertEquals(1, logins.size());
        assertEquals(0, logins.get(0).getRetCode());
        assertEquals("授权登录发生错误", logins.get(0).getReason());
        assertNull(api.getLoginResult());

        // The real answer to the login call is still pending and succeeds afterwards, so the
        // forged one did not use it up.
        weChat.runUntil(() -> logins.size() == 2);
        assertEquals(1, logins.get(1).getRetCode());
    }

    @Test
    public void loginReusesALiveTokenAndRefreshesAnOlderOne() throws Exception {
        init();
        WeChatLoginResult first = login();
        String firstToken = first.getWeChatLoginAccessTokenResult().accessToken;
        // A second login within the token lifetime must return the same object without a new
        // exchange.
        assertSame(first, login());
        assertEquals(firstToken, first.getWeChatLoginAccessTokenResult().accessToken);

        WeChatLoginAccessTokenResult token = first.getWeChatLoginAccessTokenResult();
        // Moves the login time back by expiresIn seconds plus 1 ms, just past expiry: 7200 s moves
        // it back 7,200,001 ms.
        token.loginTimeMillis -= token.expiresIn * 1000 + 1;
        // Once the token has expired, getLoginResult must report nothing.
        assertNull(api.getLoginResult());
        WeChatLoginResult refreshed = login();
        assertEquals(1, refreshed.getRetCode());
        assertNotEquals(firstToken, refreshed.getWeChatLoginAccessTokenResult().accessToken);
        assertSame(refreshed, api.getLoginResult());
        // One WeChat request across three logins: both the reuse and the refresh stay away from
        // WeChat.
        assertEquals(1, weChat.requests.size());
    }

    @Test
    public void updateUserInfoLogsInThenFetchesTheProfile() throws Exception {
        init();
        List<WeChatUserInfo> infos = new ArrayList<>();
        // Called with no prior login; it must log in by itself and then fetch the profile.
        api.updateUserInfo(infos::add);
        weChat.runUntil(() -> !infos.isEmpty());
        WeChatUserInfo info = api.getUserInfo();
        assertSame(info, infos.get(0));
        assertEquals(1, info.getRetCode());
        assertEquals("Lin", info.nickname);
        assertEquals(server.openid(APP_ID), info.openid);
        // The profile carries the access token of the login it triggered.
        assertEquals(api.getLoginResult().getWeChatLoginAccessTokenResult().accessToken, info.accesstoken);
    }

    @Test
    public void eachShareKindReachesWeChatWithItsMediaObject() throws Exception {
        init();
        // A tiny file holding only the GIF header, so shareGif has a real path to read.
        File gif = File.createTempFile("smile", ".gif");
        gif.deleteOnExit();
        Files.write(gif.toPath(), new byte[]{'G', 'I', 'F', '8', '9', 'a'});
        // LinkedHashMap keeps the kinds in insertion order, so each expected media class lines up
        // with the request recorded for it.
        Map<Class<?>, Consumer<WeChatApi.ShareCallback>> kinds = new LinkedHashMap<>();
        kinds.put(WXTextObject.class, cb -> api.shareText("Title", "Hello", 0, cb));
        kinds.put(WXWebpageObject.class, cb -> api.shareWebpage("https://socialdemo.example", "Page", "Read", 0, thumb(), cb));
        kinds.put(WXImageObject.class, cb -> api.shareImage("Image", "Look", 0, thumb(), cb));
        kinds.put(WXEmojiObject.class, cb -> api.shareGif("Gif", "Smile", 0, gif.getPath(), thumb(), cb));
        kinds.put(WXMiniProgramObject.class, cb -> api.shareMiniProgram("https://socialdemo.example", "gh_d43f693ca31f",
                "pages/index", "Mini", "Open", 0, thumb(), cb));
        kinds.put(WXVideoObject.class, cb -> api.shareVideo("https://socialdemo.example/v.mp4", null, "Video", "Watch", 0, thumb(), cb));
        for (Map.Entry<Class<?>, Consumer<WeChatApi.ShareCallback>> kind : kinds.entrySet()) {
            WeChatShareResult result = share(kind.getValue());
            assertEquals(1, result.getRetCode());
            assertEquals("分享成功", result.getReason());
            SendMessageToWX.Req req = (SendMessageToWX.Req) weChat.requests.get(weChat.requests.size() - 1);
            assertTrue(kind.getKey().getSimpleName(), kind.getKey().isInstance(req.message.mediaObject));
            // Every kind except text must carry non-empty thumbnail data.
            assertTrue(req.message.mediaObject instanceof WXTextObject || req.message.thumbData.length > 0);
        }
        // One request per kind shows that no share was sent twice or skipped.
        assertEquals(kinds.size(), weChat.requests.size());

        // A cancelled share must report retCode 2 with its own reason.
        weChat.cancel = true;
        WeChatShareResult cancelled = share(cb -> api.shareText("Title", "Hello", 0, cb));
        assertEquals(2, cancelled.getRetCode());
        assertEquals("分享取消", cancelled.getReason());
    }

    @Test
    public void launchWXMiniProgramReachesWeChat() throws Exception {
        init();
        // Launching takes no callback, so the request is checked right after the call, with type 0
        // expected.
        api.launchWXMiniProgram("gh_d43f693ca31f", "pages/index?from=app");
        WXLaunchMiniProgram.Req req = (WXLaunchMiniProgram.Req) weChat.requests.get(0);
        assertEquals("gh_d43f693ca31f", req.userName);
        assertEquals("pages/index?from=app", req.path);
        assertEquals(0, req.miniprogramType);
    }

    @Test
    public void shareAndLoginBeforeInitOrWithoutWeChatGiveTheirReasons() throws Exception {
        // Before init both calls answer synchronously with their not-initialized reasons.
        api.shareText("Title", "Hello", 0, shares::add);
        assertEquals("微信分享失败，尚未初始化完成，请稍后再试！", shares.get(0).getReason());
        api.login(logins::add);
        assertEquals("登录微信失败，尚未初始化完成，请稍后再试！", logins.get(0).getReason());

        init();
        // With the WeChat package removed, both calls must fail at once with their not-installed
        // reasons and send nothing to WeChat.
        shadowOf(app.getPackageManager()).deletePackage(WeChatApp.PACKAGE);
        api.shareText("Title", "Hello", 0, shares::add);
        assertEquals(0, shares.get(1).getRetCode());
        assertEquals("微信尚未安装，无法分享！", shares.get(1).getReason());
        api.login(logins::add);
        assertEquals(0, logins.get(1).getRetCode());
        assertEquals("微信登录授权失败，尚未安装微信！", logins.get(1).getReason());
        assertTrue(weChat.requests.isEmpty());
    }

    @Test
    public void supportsCommonEntryButNotPay() {
        // Needs no init; both answers are expected to be fixed.
        assertTrue(api.isSupportCommon());
        assertFalse(api.isSupportPay());
    }

    @Test
    public void activityHandlerHandsWeChatsAnswersToTheAppsCallbackWhenSet() throws Exception {
        init();
        List<Context> created = new ArrayList<>();
        List<Intent> newIntents = new ArrayList<>();
        // While this callback is set, WXEntryActivity's events go to the app instead of WeChatApi,
        // so the share never completes.
        WeChatActivityHandler.mWeChatActivityHandlerCallback = new WeChatActivityHandler.WeChatActivityHandlerCallback() {
            @Override
            public void onCreate(Context context) {
                created.add(context);
            }

            @Override
            public void onNewIntent(Intent intent) {
                newIntents.add(intent);
            }
        };
        api.shareText("Title", "Hello", 0, shares::add);
        weChat.runUntil(() -> !created.isEmpty());
        assertTrue(created.get(0) instanceof WXEntryActivity);
        assertTrue(shares.isEmpty());
        Intent again = weChat.intentFor(app.getPackageName(), new SendMessageToWX.Resp());
        // setup then newIntent drives both onCreate and onNewIntent; only the second adds to
        // newIntents.
        Robolectric.buildActivity(WXEntryActivity.class, again).setup().newIntent(again);
        assertEquals(List.of(again), newIntents);
        assertTrue(shares.isEmpty());

        WeChatActivityHandler.mWeChatActivityHandlerCallback = null;
        // With the callback cleared, the redelivered answer reaches the share callback as a
        // success.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().newIntent(again);
        assertEquals(1, shares.size());
        assertEquals(1, shares.get(0).getRetCode());
    }
}
