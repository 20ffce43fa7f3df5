/*
 * Holds one shared WeChat SDK client for login and sharing, plus the app credentials it needs in
 * static fields. init reads a matching asset XML, then initGetWXInfo loads a cached or remote
 * config, and registerApp runs once credentials are known. Login reuses a stored token, refreshes
 * it, or sends an authorization request whose reply arrives in onResp_SendAuth and is exchanged
 * for a token on a background task. Sharing checks readiness, hops through a new thread to a
 * UI-thread action that builds the media object and calls sendMessageToWX, and onResp_SendMessage
 * reports to the last installed share callback.
 */
package com.brilavan.social.wechat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brilavan.core.common.net.HttpClient;
import com.brilavan.core.common.utils.Base64Util;
import com.brilavan.core.common.utils.BitmapUtils;
import com.brilavan.core.common.utils.HandlerUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.ThreadUtil;
import com.brilavan.core.common.utils.XMLUtils;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.common.param.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * 微信分享，登录模块
 */
public final class WeChatApi {
    public static final String TAG = "WeChatApi";

    //需授权appid
    public static String APP_ID = "";
    //需外网动态获取
    public static String APP_SECRET = "";
    //需授权商户号
    public static String MCH_ID = "";
    /**
     * APP_ID, MCH_ID, API_KEY, APP_SECRET and NOTIFYURL are all written by a successful
     * parseParam; APP_ID and APP_SECRET can also come from the asset XML read in init.
     */
    public static String API_KEY = "";
    //支付回调地址
    public static String NOTIFYURL = "";
    /**
     * Recreated on every init call; launchWXMiniProgram, loginAuth and sendMessageToWX call it
     * directly, so init must have run before them.
     */
    public IWXAPI msgApi;
    public String accesstoken;
    /**
     * Created on first use by getInstance and returned on every later call.
     */
    public static WeChatApi mInstance;

    /**
     * Set only after a token exchange or refresh succeeds; login reuses this same object, so its
     * failure paths overwrite its retCode and reason in place.
     */
    public WeChatLoginResult mWeChatLoginResult = null;
    public WeChatUserInfo mWeChatUserInfo = null;
    /**
     * Replaced on every login call; auth replies, the token task and the refresher all report to
     * whatever is stored here when they finish, not to the callback present when they started.
     */
    public LoginCallback mLoginCallback = null;
    /**
     * Overwritten by each share action just before it sends.
     */
    public ShareCallback mShareCallback = null;

    /**
     * Gates sharing in checkShareValid; set when asset credentials register or when the remote
     * config loads, while login checks mRegisted instead.
     */
    public boolean mIsInited = false;
    /**
     * Remote config state guarded by this object's lock: 0 not fetched or failed, 1 fetch running,
     * 2 credentials loaded.
     */
    public int mGetWXInfo = 0;
    /**
     * State value sent with the latest auth request; volatile so the value written in the
     * UI-thread runnable of loginAuth is seen wherever onResp_SendAuth runs.
     */
    private volatile String mAuthState = null;
    /**
     * Callers waiting for the remote config; drained only when parseParam succeeds, so after a
     * failed fetch they stay queued and are answered by a later success.
     */
    public List<InitGetWXInfoCallback> mInitGetWXInfoCallbackList = new ArrayList<InitGetWXInfoCallback>();

    public static WeChatApi getInstance() {
        if (mInstance == null) {
            mInstance = new WeChatApi();
        }
        return mInstance;
    }

    /**
     * Preferences file holding the cached remote config reply under the key WeChatApi.
     */
    public static final String PREFS_NAME = "libSocialPrefsFile";

    /**
     * Only ever answered with true; a failed init leaves the callback uncalled.
     */
    public interface InitCallback {
        public void onInitFinish(boolean result);
    }

    /**
     * retCode 1 means a usable token, 2 means the user cancelled, and 0 means failure or a login
     * still in progress.
     */
    public interface LoginCallback {
        public void onResult(WeChatLoginResult loginResult);
    }

    public interface ShareCallback {
        public void onResult(WeChatShareResult shareResult);
    }

    /**
     * Only ever called with true; failed fetches leave the callback queued.
     */
    public interface InitGetWXInfoCallback {
        void onInitFinish(boolean success);
    }

    public interface UpdateUserInfoCallback {
        void onResult(WeChatUserInfo userInfo);
    }

    /**
     * Returns the stored result only while isLogined finds its token present and unexpired,
     * otherwise null.
     */
    public WeChatLoginResult getLoginResult() {
        return isLogined() ? mWeChatLoginResult : null;
    }

    public WeChatUserInfo getUserInfo() {
        return mWeChatUserInfo;
    }

    public void updateUserInfo(final UpdateUserInfoCallback callback) {
        // A stored result with any non-zero retCode goes straight to the profile fetch; with no
        // result or retCode 0 it logs in first, fetching only if login returns retCode 1 and
        // otherwise reporting a user info with retCode 0.
        if (mWeChatLoginResult != null && mWeChatLoginResult.getRetCode() != 0) {
            updateUserInfo2(callback);
            return;
        }

        login(new LoginCallback() {
            @Override
            public void onResult(WeChatLoginResult loginResult) {
                if (loginResult != null && loginResult.getRetCode() == 1) {
                    updateUserInfo2(callback);
                } else {
                    WeChatUserInfo userInfo = new WeChatUserInfo();
                    userInfo.setRetCode(0);
                    userInfo.setReason("更新用户信息错误，登录失败");
                    callback.onResult(userInfo);
                }
            }
        });
    }

    /**
     * Fetches the profile on a new thread using the stored access token and openid. Only a
     * successful parse replaces mWeChatUserInfo and stamps the token on it; the callback always
     * receives the local object on the UI thread, even when no login result existed or parsing
     * failed.
     */
    public void updateUserInfo2(final UpdateUserInfoCallback callback) {
        new Thread(new Runnable() {
            final WeChatUserInfo userInfo = new WeChatUserInfo();

            @Override
            public void run() {
                if (mWeChatLoginResult != null) {
                    final String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                            mWeChatLoginResult.getWeChatLoginAccessTokenResult().accessToken,
                            mWeChatLoginResult.getWeChatLoginAccessTokenResult().openid);

                    if (userInfo.parse(new HttpClient().get(url).getBody())) {
                        mWeChatUserInfo = userInfo;
                        mWeChatUserInfo.setToken(mWeChatLoginResult.getWeChatLoginAccessTokenResult().accessToken);
                    }
                }

                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(userInfo);
                    }
                });
            }
        }).start();
    }

    public void init(final Context context) {
        init(context, null);
    }

    public void init(final Context context, final InitCallback callback) {
        init(context, callback, false);
    }

    /**
     * Can be called repeatedly: the asset scan runs only while the app is unregistered, and once
     * mIsInited is set the callback is answered at once. The remote flag is not read here.
     */
    public void init(final Context context, final InitCallback callback, boolean remote) {
        LogUtil.i(TAG, " init ");
        // Recreated each time, but initWXInfo calls registerApp on it only while mRegisted is
        // false.
        msgApi = WXAPIFactory.createWXAPI(CoreManager.getInstance().getContext(), null);
        boolean hasAssetConfig = false;
        // Scans assets/wxids for XML files whose package element equals the app's package name,
        // ignoring case; the loop does not stop at a match, so a later matching file overwrites
        // APP_ID and APP_SECRET set by an earlier one.
        if (!mRegisted) {
            try {
                final String currentPackageName = Utils.get_package_name();
                final String[] xmls = context.getAssets().list("wxids");
                if (xmls != null && xmls.length > 0) {
                    for (String xmlFileName : xmls) {
                        if (xmlFileName.endsWith(".xml")) {
                            // Each file is opened, parsed and closed in finally, even when parsing
                            // throws.
                            InputStream is = context.getAssets().open("wxids/" + xmlFileName);
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            Document dt;
                            try {
                                dt = db.parse(is);
                            } finally {
                                is.close();
                            }
                            Element root = dt.getDocumentElement();
                            if (root != null) {
                                Element packageElement = (Element) root.getElementsByTagName("package").item(0);
                                if (packageElement != null) {
                                    String packageName = packageElement.getTextContent();
                                    if (packageName.equalsIgnoreCase(currentPackageName)) {
                                        Element appidElement = (Element) root.getElementsByTagName("appid").item(0);
                                        if (appidElement != null) {
                                            // An appid element is what makes hasAssetConfig true;
                                            // appkey is optional and leaves APP_SECRET unchanged
                                            // when absent.
                                            APP_ID = appidElement.getTextContent();
                                            Element appkeyElement = (Element) root.getElementsByTagName("appkey").item(0);
                                            if (appkeyElement != null) {
                                                APP_SECRET = appkeyElement.getTextContent();
                                            }
                                            hasAssetConfig = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e1) {
                // Any read or parse error ends the whole scan: files after the failing one are
                // skipped, and hasAssetConfig keeps whatever was found before it.
                e1.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }

        LogUtil.i(TAG, " init    mIsInited = " + mIsInited);
        if (!mIsInited) {
            // With asset credentials the app registers and the callback fires immediately; the
            // remote fetch below still runs to load MCH_ID, API_KEY and NOTIFYURL.
            if (hasAssetConfig && initWXInfo()) {
                mIsInited = true;
                if (callback != null) {
                    callback.onInitFinish(true);
                }
            }
            final boolean finalHasAssetConfig = hasAssetConfig;
            // On remote success mIsInited is set; if the asset path already answered, it returns
            // so the callback fires at most once, otherwise it registers with the remote APP_ID
            // and answers now. On remote failure nothing is called back.
            initGetWXInfo(new InitGetWXInfoCallback() {
                @Override
                public void onInitFinish(boolean success) {
                    if (success) {
                        mIsInited = true;
                        if (finalHasAssetConfig) return;//如果已初始化，则无需再初始化
                        if (initWXInfo()) {
                            if (callback != null) {
                                callback.onInitFinish(true);
                            }
                        }
                    }
                }
            });
        } else if (callback != null) {
            callback.onInitFinish(true);
        }
    }

    /**
     * Coalesces concurrent calls: under the lock, state 2 answers on the calling thread at once,
     * state 1 queues the callback behind the running fetch, and state 0 queues it, moves to 1 and
     * starts the work here.
     */
    public void initGetWXInfo(final InitGetWXInfoCallback callback) {
        LogUtil.i(TAG, " initGetWXInfo ");
        boolean doInit = false;
        synchronized (this) {
            if (mGetWXInfo == 2) {
                callback.onInitFinish(true);
            } else if (mGetWXInfo == 1) {
                mInitGetWXInfoCallbackList.add(callback);
            } else if (mGetWXInfo == 0) {
                mGetWXInfo = 1;
                doInit = true;
                mInitGetWXInfoCallbackList.add(callback);
            }
        }
        LogUtil.i(TAG, " initGetWXInfo  doInit = " + doInit + " , mGetWXInfo = " + mGetWXInfo);
        if (doInit) {
            boolean cacheLoaded = false;
            // The cached reply from a previous fetch is tried first; if it parses, state becomes 2
            // and queued callbacks fire before the network reply arrives. No cache reads as an
            // empty string and is skipped.
            String cacheData = readFromFile(CoreManager.getInstance().getContext());
            if (cacheData != null && cacheData.length() > 0) {
                Log.d(TAG, "read success");

                cacheLoaded = parseParam(cacheData);
            }
            // Project and device identifiers are joined into one query string, which the worker
            // thread Base64-encodes into a single value parameter.
            final String params = "pid=" + Utils.get_prjid() + "&lsn=" + Utils.get_lsn() + "&imsi=" + Utils.get_imsi()
                    + "&chlid=" + Utils.get_mmid() + "&appid=" + Utils.get_appid()
                    + "&imei=" + Utils.get_imei() + "&package=" + Utils.get_package_name();
            final boolean finalCacheLoaded = cacheLoaded;
            new Thread() {
                @Override
                public void run() {
                    String valueStr = Base64Util.encode(params);
                    String valueUrl = "https://cfg.config-service.example/getWxApp/v2?value=" + valueStr;
                    Log.d(TAG, valueUrl);

                    HttpClient httpClient = new HttpClient();
                    final String body = httpClient.get(valueUrl).getBody();
                    // An empty reply sets state back to 0 only while it is still 1, that is when
                    // the cache did not load, so the next call retries; queued callbacks keep
                    // waiting.
                    if (body == null || body.length() == 0) {//404等错误，下次init时重试
                        synchronized (WeChatApi.this) {
                            if (mGetWXInfo == 1) mGetWXInfo = 0;
                        }
                        return;
                    }

                    // When the cache already loaded, this reply is not parsed now, so its
                    // credentials take effect only when the cache is read on a later run; without
                    // a cache, a reply that fails to parse resets state to 0 for a retry.
                    if (!finalCacheLoaded && !parseParam(body)) {
                        synchronized (WeChatApi.this) {
                            mGetWXInfo = 0;//配置无效，下次init时重试
                        }
                    }

                    // The reply is cached whether or not it parsed, and the write is posted
                    // through HandlerUtil instead of running on this worker thread.
                    HandlerUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            saveToFile(CoreManager.getInstance().getContext(), body);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * True once initWXInfo has registered; isWXAppInstalled, isWXAppSupportAPI and the first check
     * in login depend on it.
     */
    public boolean mRegisted = false;

    /**
     * Registers APP_ID at most once per instance and always returns true; loginAuth,
     * sendMessageToWX and launchWXMiniProgram call registerApp again themselves before each
     * request.
     */
    public boolean initWXInfo() {
        LogUtil.i(TAG, " initWXInfo ");
        if (!mRegisted)
            msgApi.registerApp(APP_ID);
        mRegisted = true;
        return true;
    }

    /**
     * Accepts only a decoded map whose resultCode parses to 0 and that holds all five keys; any
     * miss returns false without touching state. On success it writes the credentials and state 2
     * under the lock, then drains the waiting callbacks on the UI thread.
     */
    private boolean parseParam(String param) {
        Map<String, String> data = XMLUtils.decodeXml(param);
        if (data == null) {
            return false;
        }

        String resultCode = data.get("resultCode");
        if (resultCode == null || Integer.parseInt(resultCode) != 0) {
            return false;
        }

        String appid = data.get("appid");
        String mchid = data.get("mchid");
        String apikey = data.get("apikey");
        String appsecret = data.get("appsecret");
        String notifyurl = data.get("notifyurl");
        // For example, resultCode "0" with notifyurl absent returns false, and the previous
        // credentials stay in place.
        if (appid == null || mchid == null || apikey == null || appsecret == null || notifyurl == null) {
            return false;
        }
        synchronized (this) {
            APP_ID = appid;
            MCH_ID = mchid;
            API_KEY = apikey;
            APP_SECRET = appsecret;
            NOTIFYURL = notifyurl;
            mGetWXInfo = 2;
        }

        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each callback is removed as it fires, so a callback queued once is answered once
                // even if parseParam succeeds again later.
                Iterator<InitGetWXInfoCallback> it = mInitGetWXInfoCallbackList.iterator();
                while (it.hasNext()) {
                    InitGetWXInfoCallback callback = it.next();
                    if (callback != null) {
                        callback.onInitFinish(true);
                    }
                    it.remove();
                }
            }
        });
        return true;
    }

    /**
     * True when the class wxapi.WXEntryActivity exists under the app's package name, checked by
     * reflection.
     */
    public boolean isSupportCommon() {
        try {
            Class.forName(Utils.get_package_name() + ".wxapi.WXEntryActivity");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean isInited() {
        return mIsInited;
    }

    /**
     * Answers false until registration, so msgApi is only queried after initWXInfo has registered
     * the app.
     */
    public boolean isWXAppInstalled() {
        if (mRegisted)
            return msgApi.isWXAppInstalled();
        return false;
    }

    /**
     * Returns mRegisted; no version query is made.
     */
    public boolean isWXAppSupportAPI() {
        if (mRegisted)
            return true;
        return false;
    }

    public IWXAPI getIWXAPI() {
        return msgApi;
    }

    public String getAppid() {
        return APP_ID;
    }

    /**
     * True when the class wxapi.WXPayEntryActivity exists under the app's package name, checked by
     * reflection.
     */
    public boolean isSupportPay() {
        try {
            Class.forName(Utils.get_package_name() + ".wxapi.WXPayEntryActivity");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void login(final LoginCallback callback) {
        login(false, callback);
    }

    public void login(boolean forceUseAuth, final LoginCallback callback) {
        WeChatActivityHandler.mWeChatActivityHandlerCallback = null;

        mLoginCallback = callback;

        boolean beginAuth = false;
        // The stored result object is reused, so the readiness failures below overwrite its
        // retCode and reason; retCode 0 then makes a later updateUserInfo log in first.
        WeChatLoginResult loginResult = (mWeChatLoginResult != null) ? mWeChatLoginResult : new WeChatLoginResult();
        if (!mRegisted) {
            loginResult.setRetCode(0);
            loginResult.setReason("登录微信失败，尚未初始化完成，请稍后再试！");
        } else if (!getInstance().isWXAppInstalled()) {
            loginResult.setRetCode(0);
            loginResult.setReason("微信登录授权失败，尚未安装微信！");
        } else if (!getInstance().isWXAppSupportAPI()) {
            loginResult.setRetCode(0);
            loginResult.setReason("微信登录授权失败，版本过低，请升级微信版本！");
        } else {
            beginAuth = true;
        }

        // Readiness failures are reported synchronously on the caller's thread, and only if a
        // callback was given.
        if (!beginAuth) {
            if (mLoginCallback != null) {
                mLoginCallback.onResult(loginResult);
            }
            return;
        }

        if (forceUseAuth) {
            loginAuth();
        } else {
            // Token age picks the route. With expiresIn 7200, pass is 7,200,000 ms: one hour after
            // login the stored result is returned at once, three hours after it a refresh runs,
            // and past 30 days a full authorization starts.
            WeChatLoginAccessTokenResult accessTokenResult = loginResult.getWeChatLoginAccessTokenResult();
            if (accessTokenResult.getRetCode() == 1) {
                final long now = System.currentTimeMillis();
                final long login = accessTokenResult.loginTimeMillis;
                final long pass = accessTokenResult.expiresIn * 1000;
                if (now - login < pass) {
                    mLoginCallback.onResult(loginResult);
                } else if (now - login < 30 * DateUtils.DAY_IN_MILLIS) {// 30天内用refresh_token刷新
                    // The result shows retCode 0 with an updating reason until the refresher
                    // finishes; the refresher starts its own work from its constructor.
                    loginResult.setRetCode(0);
                    loginResult.setReason("正在更新微信登录信息...");

                    new LoginRefresher(loginResult);
                } else {
                    loginAuth();
                }
            } else {
                loginAuth();
            }
        }
    }

    /**
     * Sends the auth request from the UI thread after a 100 ms wait on a worker thread. A new
     * state value is stored before sending so onResp_SendAuth can match the reply, and registerApp
     * runs with the current APP_ID each time.
     */
    private void loginAuth() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SendAuth.Req req = new SendAuth.Req();

                            req.scope = "snsapi_userinfo";
                            mAuthState = newAuthState();
                            req.state = mAuthState;
                            msgApi.registerApp(APP_ID);
                            msgApi.sendReq(req);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Makes 32 lowercase hex characters from 16 SecureRandom bytes; masking with 0xff turns byte
     * -1 into 255, printed as ff, and %02x pads 10 to 0a.
     */
    private static String newAuthState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public void shareWebpage(final String url, final String title, final String description, final int scene, final Bitmap bitmap, final ShareCallback callback) {
        // Each share method checks readiness first, reporting failure to its callback on the
        // caller's thread, then starts a new thread whose task only posts the matching action to
        // the UI thread.
        if (!checkShareValid(callback)) {
            return;
        }

        new Thread(new ShareWebpageTask(this, callback, url, title, description, scene, bitmap)).start();
    }

    public void shareText(final String title, final String description, final int scene, final ShareCallback callback) {
        if (!checkShareValid(callback)) {
            return;
        }

        // ShareTextTask takes description before title, matching this argument order.
        new Thread(new ShareTextTask(this, callback, description, title, scene)).start();
    }

    public void shareMiniProgram(final String webpageUrl, final String username, final String path,
                                 final String title, final String description, final int scene, final Bitmap bitmap, final ShareCallback callback) {
        if (!checkShareValid(callback)) {
            return;
        }

        new Thread(new ShareMiniProgramTask(this, callback, webpageUrl, username, path, title, description, scene, bitmap)).start();
    }

    public void shareImage(final String title, final String description, final int scene, final Bitmap bitmap, final ShareCallback callback) {
        if (!checkShareValid(callback)) {
            return;
        }

        new Thread(new ShareImageTask(this, callback, bitmap, title, description, scene)).start();
    }

    public void shareGif(final String title, final String description, final int scene, final String emojiPath, final Bitmap bitmap, final ShareCallback callback) {
        if (!checkShareValid(callback)) {
            return;
        }

        new Thread(new ShareGifTask(this, callback, emojiPath, title, description, scene, bitmap)).start();
    }

    public void shareVideo(final String videoUrl, final String thumbFilePath, final String title, final String description, final int scene, final Bitmap bitmap, final ShareCallback callback) {
        if (!checkShareValid(callback)) {
            return;
        }

        new Thread(new ShareVideoTask(this, callback, videoUrl, title, description, scene, bitmap)).start();
    }

    /**
     * Opens the release build of a mini program by id and page path; no readiness check runs
     * first, so msgApi must already exist.
     */
    public void launchWXMiniProgram(final String username, final String path) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = username;
        req.path = path;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 0：正式版

        msgApi.registerApp(APP_ID);
        msgApi.sendReq(req);
    }

    /**
     * Builds one failure result with retCode 0 and stops at the first failed check: not
     * initialised, app not installed, then not registered. Readiness here means mIsInited, unlike
     * login, which checks mRegisted.
     */
    private boolean checkShareValid(ShareCallback callback) {
        boolean ret = true;
        WeChatShareResult result = new WeChatShareResult();
        result.setRetCode(0);
        if (!mIsInited) {
            result.setReason("微信分享失败，尚未初始化完成，请稍后再试！");
            ret = false;
        } else if (!getInstance().isWXAppInstalled()) {
            result.setReason("微信尚未安装，无法分享！");
            ret = false;
        } else if (!getInstance().isWXAppSupportAPI()) {
            result.setReason("微信版本过低，无法分享，请升级微信版本！");
            ret = false;
        }
        if (!ret && callback != null) {
            callback.onResult(result);
        }
        return ret;
    }

    /**
     * Wraps the media object in a message with title and description; a bitmap that is not
     * recycled is compressed into thumbData and then recycled, so callers must not draw or reuse a
     * bitmap after passing it to a share.
     */
    final void sendMessageToWX(String title, String description, int scene, Bitmap bitmap, WXMediaMessage.IMediaObject mediaObject) {
        // 用媒体对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(mediaObject);
        msg.title = title;
        msg.description = description;

        if (bitmap != null && !bitmap.isRecycled()) {
            Bitmap thumbBmp = BitmapUtils.bmpCompress(bitmap);
            msg.thumbData = BitmapUtils.bmpToByteArray(thumbBmp, true);
            Log.d(TAG, "msg.thumbData.length = " + msg.thumbData.length);
            bitmap.recycle();
        }

        // 构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.scene = scene;
        // The transaction tag is the media type, an underscore and the current time: type 5 at
        // 123456 ms gives 5_123456. A null media object gives the time alone.
        req.transaction = (mediaObject == null) ? String.valueOf(System.currentTimeMillis()) : mediaObject.type() + "_" + System.currentTimeMillis();
        // 调用api接口发送数据到微信

        msgApi.registerApp(APP_ID);
        msgApi.sendReq(req);
    }

    /**
     * Maps the SDK error code to retCode 1 for success, 2 for cancel, and 0 for denial or anything
     * else, then reports to the last installed share callback, if any.
     */
    public void onResp_SendMessage(BaseResp baseResp) {
        WeChatShareResult shareResult = new WeChatShareResult();
        shareResult.setRetCode(0);
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                shareResult.setRetCode(1);
                shareResult.setReason("分享成功");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                shareResult.setRetCode(2);
                shareResult.setReason("分享取消");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                shareResult.setRetCode(0);
                shareResult.setReason("分享被拒绝");
                break;
            default:
                shareResult.setRetCode(0);
                shareResult.setReason("分享失败");
                break;
        }
        if (mShareCallback != null) {
            mShareCallback.onResult(shareResult);
        }
    }

    public void onResp_SendAuth(BaseResp baseResp) {
        // Replies that arrive with no login callback set are dropped.
        if (mLoginCallback == null) {
            return;
        }
        WeChatLoginResult loginResult = new WeChatLoginResult();

        WeChatLoginAuthResult authResult = loginResult.getWeChatLoginAuthResult();
        if (!(baseResp instanceof SendAuth.Resp)) {
            authResult.setRetCode(0);
            loginResult.setRetCode(0);
            loginResult.setReason("授权登录发生错误");
            mLoginCallback.onResult(loginResult);
            return;
        }
        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
        // The expected state is cleared before comparing, so each request's state is accepted at
        // most once; a successful reply whose state does not match, or that arrives with no
        // request pending, is reported as an error.
        final String expectedState = mAuthState;
        mAuthState = null;
        if (resp.errCode == BaseResp.ErrCode.ERR_OK
                && (expectedState == null || !expectedState.equals(resp.state))) {
            authResult.setRetCode(0);
            loginResult.setRetCode(0);
            loginResult.setReason("授权登录发生错误");
            mLoginCallback.onResult(loginResult);
            return;
        }
        if (!TextUtils.isEmpty(resp.code)) {
            Log.d(TAG, "resp token received");
            authResult.code = resp.code;
        }
        authResult.state = resp.state;
        authResult.url = resp.url;
        authResult.lang = resp.lang;
        authResult.country = resp.country;
        // On success the login retCode stays 0 while the token exchange runs; cancel gives 2 and
        // other errors give 0, both reported at once.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                authResult.setRetCode(1);
                loginResult.setRetCode(0);
                loginResult.setReason("授权登录成功，加载微信用户参数");

                // Devices below Honeycomb use execute; newer ones pass the thread pool executor
                // explicitly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new GetLoginAccessTokenTask(loginResult).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new GetLoginAccessTokenTask(loginResult).execute();
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                authResult.setRetCode(2);
                loginResult.setRetCode(2);
                loginResult.setReason("授权登录取消");
                mLoginCallback.onResult(loginResult);
                break;
            default:
                authResult.setRetCode(0);
                loginResult.setRetCode(0);
                loginResult.setReason("授权登录失败");
                mLoginCallback.onResult(loginResult);
                break;
        }
    }

    /**
     * Exchanges the authorization code for a token off the UI thread, with a progress dialog shown
     * around it. Only an ERR_OK parse stores the result as mWeChatLoginResult; an empty reply sets
     * ERR_HTTP, and other failures put the code's name in the reason. onPostExecute reports to
     * mLoginCallback as it stands when the task ends.
     */
    public class GetLoginAccessTokenTask extends AsyncTask<Void, Void, Void> {
        public WeChatLoginResult weChatLoginResult = null;
        public ProgressDialog dialog;

        public GetLoginAccessTokenTask(WeChatLoginResult loginResult) {
            weChatLoginResult = loginResult;
        }

        @Override
        public void onPreExecute() {
            dialog = ProgressDialog.show(CoreManager.getInstance().getContext(), "提示", "正在登录中...");
        }

        @Override
        public Void doInBackground(Void... params) {
            WeChatLoginAuthResult authResult = weChatLoginResult.getWeChatLoginAuthResult();
            WeChatLoginAccessTokenResult accessTokenResult = weChatLoginResult.getWeChatLoginAccessTokenResult();

            final String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                    APP_ID, APP_SECRET, authResult.code);
            Log.d(TAG, "get access token");
            final String body = new HttpClient().get(url).getBody();
            if (body == null || body.length() == 0) {//404等错误
                accessTokenResult.localRetCode = WeChatLoginAccessTokenResult.LocalRetCode.ERR_HTTP;
                accessTokenResult.setRetCode(0);
                weChatLoginResult.setRetCode(0);
                weChatLoginResult.setReason("登录微信失败，获取授权信息错误");
                return null;
            }

            // parseFrom fills the token fields and localRetCode; success is judged by that code
            // alone.
            accessTokenResult.parseFrom(body);
            if (accessTokenResult.localRetCode == WeChatLoginAccessTokenResult.LocalRetCode.ERR_OK) {
                Log.d(TAG, "onPostExecute, accessToken received");
                accessTokenResult.setRetCode(1);
                weChatLoginResult.setRetCode(1);
                weChatLoginResult.setReason("登录微信成功");
                mWeChatLoginResult = weChatLoginResult;
            } else {
                accessTokenResult.setRetCode(0);
                weChatLoginResult.setRetCode(0);
                weChatLoginResult.setReason("登录微信失败，原因" + accessTokenResult.localRetCode.name());
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (dialog != null) {
                dialog.dismiss();
            }

            mLoginCallback.onResult(weChatLoginResult);
        }
    }

    /**
     * Starts work as soon as it is constructed: the dialog is posted to the UI thread, refresh
     * runs on a new thread, and the outcome is handled back on the UI thread, where both posts run
     * in order.
     */
    public class LoginRefresher {
        public ProgressDialog dialog;
        public WeChatLoginResult loginResult = null;

        public LoginRefresher(WeChatLoginResult loginResult) {
            this.loginResult = loginResult;

            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = ProgressDialog.show(CoreManager.getInstance().getContext(), "提示", "正在更新微信登录信息...");
                }
            });

            new Thread() {
                @Override
                public void run() {
                    refresh();

                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            // On failure refresh has set the token retCode to 0, so calling login
                            // again takes the full-authorization branch instead of refreshing
                            // again.
                            if (LoginRefresher.this.loginResult.getRetCode() == 1) {
                                mLoginCallback.onResult(LoginRefresher.this.loginResult);
                            } else {
                                WeChatApi.this.login(mLoginCallback);
                            }
                        }
                    });
                }
            }.start();
        }

        /**
         * Uses the stored refresh token with the current APP_ID and follows the same steps as the
         * token exchange, storing the result only when parseFrom reports ERR_OK.
         */
        public void refresh() {
            WeChatLoginAccessTokenResult accessTokenResult = loginResult.getWeChatLoginAccessTokenResult();

            final String refreshToken = accessTokenResult.refreshToken;
            final String url = String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&refresh_token=%s&grant_type=refresh_token",
                    APP_ID, refreshToken);
            Log.d(TAG, "refresh access token");

            final String body = new HttpClient().get(url).getBody();
            if (body == null || body.length() == 0) {//404等错误
                accessTokenResult.localRetCode = WeChatLoginAccessTokenResult.LocalRetCode.ERR_HTTP;
                accessTokenResult.setRetCode(0);
                loginResult.setRetCode(0);
                loginResult.setReason("登录微信失败，更新微信参数错误");
                return;
            }

            accessTokenResult.parseFrom(body);
            if (accessTokenResult.localRetCode == WeChatLoginAccessTokenResult.LocalRetCode.ERR_OK) {
                Log.d(TAG, "onPostExecute, accessToken received");
                accessTokenResult.setRetCode(1);
                loginResult.setRetCode(1);
                loginResult.setReason("登录微信成功");
                mWeChatLoginResult = loginResult;
            } else {
                accessTokenResult.setRetCode(0);
                loginResult.setRetCode(0);
                loginResult.setReason("登录微信失败，原因" + accessTokenResult.localRetCode.name());
            }
        }
    }

    /**
     * Needs a stored result, a token retCode of 1 and an age below expiresIn seconds; with
     * expiresIn 7200, a login exactly 7,200,000 ms ago already counts as expired because the check
     * uses >=.
     */
    public boolean isLogined() {
        if (mWeChatLoginResult == null) {
            return false;
        }
        WeChatLoginAccessTokenResult accessTokenResult = mWeChatLoginResult.getWeChatLoginAccessTokenResult();
        if (accessTokenResult.getRetCode() != 1) {
            return false;
        }
        long loginTime = accessTokenResult.loginTimeMillis;
        long expire = accessTokenResult.expiresIn * 1000;
        if (System.currentTimeMillis() - loginTime >= expire) {
            return false;
        }
        return true;
    }

    /**
     * Holds the share arguments; run executes on the worker thread started by shareText and only
     * posts ShareTextAction to the UI thread.
     */
    public static class ShareTextTask implements Runnable {
        public final WeChatApi api;
        public final ShareCallback callback;
        public final String description;
        public final String title;
        public final int scene;

        public ShareTextTask(WeChatApi api, ShareCallback callback, String description, String title, int scene) {
            this.api = api;
            this.callback = callback;
            this.description = description;
            this.title = title;
            this.scene = scene;
        }

        @Override
        public void run() {
            ThreadUtil.runOnUiThread(new ShareTextAction(this));
        }
    }

    /**
     * Holds the share arguments; run only posts ShareWebpageAction to the UI thread from the
     * worker thread started by shareWebpage.
     */
    public static class ShareWebpageTask implements Runnable {
        public final WeChatApi api;
        public final ShareCallback callback;
        public final String url;
        public final String title;
        public final String description;
        public final int scene;
        public final Bitmap bitmap;

        public ShareWebpageTask(WeChatApi api, ShareCallback callback, String url, String title, String description, int scene, Bitmap bitmap) {
            this.api = api;
            this.callback = callback;
            this.url = url;
            this.title = title;
            this.description = description;
            this.scene = scene;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            ThreadUtil.runOnUiThread(new ShareWebpageAction(this));
        }
    }

    /**
     * The same bitmap serves as both the image and the thumbnail, and sendMessageToWX recycles it
     * after building the thumbnail.
     */
    public static class ShareImageTask implements Runnable {
        public final WeChatApi api;
        public final ShareCallback callback;
        public final Bitmap bitmap;
        public final String title;
        public final String description;
        public final int scene;

        public ShareImageTask(WeChatApi api, ShareCallback callback, Bitmap bitmap, String title, String description, int scene) {
            this.api = api;
            this.callback = callback;
            this.bitmap = bitmap;
            this.title = title;
            this.description = description;
            this.scene = scene;
        }

        @Override
        public void run() {
            ThreadUtil.runOnUiThread(new ShareImageAction(this));
        }
    }

    /**
     * Holds the share arguments; run only posts ShareGifAction to the UI thread from the worker
     * thread started by shareGif.
     */
    public static class ShareGifTask implements Runnable {
        public final WeChatApi api;
        public final ShareCallback callback;
        public final String emojiPath;
        public final String title;
        public final String description;
        public final int scene;
        public final Bitmap bitmap;

        public ShareGifTask(WeChatApi api, ShareCallback callback, String emojiPath, String title, String description, int scene, Bitmap bitmap) {
            this.api = api;
            this.callback = callback;
            this.emojiPath = emojiPath;
            this.title = title;
            this.description = description;
            this.scene = scene;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            ThreadUtil.runOnUiThread(new ShareGifAction(this));
        }
    }

    /**
     * Holds the share arguments; run only posts ShareMiniProgramAction to the UI thread from the
     * worker thread started by shareMiniProgram.
     */
    public static class ShareMiniProgramTask implements Runnable {

        public final WeChatApi api;
        public final ShareCallback callback;
        public final String webpageUrl;
        public final String userName;
        public final String path;
        public final String title;
        public final String description;
        public final int scene;
        public final Bitmap bitmap;

        public ShareMiniProgramTask(WeChatApi api, ShareCallback callback, String webpageUrl, String userName, String path, String title, String description, int scene, Bitmap bitmap) {
            this.api = api;
            this.callback = callback;
            this.webpageUrl = webpageUrl;
            this.userName = userName;
            this.path = path;
            this.title = title;
            this.description = description;
            this.scene = scene;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            ThreadUtil.runOnUiThread(new ShareMiniProgramAction(this));
        }
    }

    /**
     * Holds the share arguments; run only posts ShareVideoAction to the UI thread. The thumbnail
     * file path given to shareVideo is not stored here.
     */
    public static class ShareVideoTask implements Runnable {
        public final WeChatApi api;
        public final ShareCallback callback;
        public final String videoUrl;
        public final String title;
        public final String description;
        public final int scene;
        public final Bitmap bitmap;

        public ShareVideoTask(WeChatApi api, ShareCallback callback, String videoUrl, String title, String description, int scene, Bitmap bitmap) {
            this.api = api;
            this.callback = callback;
            this.videoUrl = videoUrl;
            this.title = title;
            this.description = description;
            this.scene = scene;
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            ThreadUtil.runOnUiThread(new ShareVideoAction(this));
        }
    }

    /**
     * Stores the raw config reply under the key WeChatApi; apply writes it to disk asynchronously.
     */
    public void saveToFile(Context context, String result) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("WeChatApi", result);
        editor.apply();
    }

    /**
     * Returns an empty string when nothing is cached, which initGetWXInfo treats as having no
     * cache.
     */
    public String readFromFile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString("WeChatApi", "");
    }
}
