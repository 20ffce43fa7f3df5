/*
 * Stand-in for the WeChat app (com.tencent.mm), a device program, under Robolectric. It installs
 * com.tencent.mm with the signing certificate that the OpenSDK checks (read from the SDK at run
 * time), takes the requests that the SDK's sendReq starts toward WeChat, and answers them as WeChat
 * does: through the SDK's MMessageActV2.send to the app's wxapi.WXEntryActivity, which it starts.
 * SendAuth gets a code from WeChatServer; SendMessageToWX gets ERR_OK, or ERR_USER_CANCEL when
 * cancel is set. Mini-program launches arrive through its content provider and are only recorded.
 */
package stubs.wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";
    public static final String PROVIDER_AUTHORITY = "com.tencent.mm.sdk.comm.provider";
    public static final long RUN_TIMEOUT_MS = 10000;

    private static WeChatApp installed;

    private final Application app;
    private final WeChatServer server;
    /** Every request that reached WeChat, in order. */
    public final List<BaseReq> requests = new ArrayList<>();
    /** When set, WeChat answers as if the user cancelled. */
    public boolean cancel;

    private WeChatApp(Application app, WeChatServer server) {
        this.app = app;
        this.server = server;
    }

    /** Installs WeChat on the device. */
    public static WeChatApp install(Application app, WeChatServer server) throws ReflectiveOperationException {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        shadowOf(app.getPackageManager()).installPackage(info);
        installed = new WeChatApp(app, server);
        Robolectric.setupContentProvider(Provider.class, PROVIDER_AUTHORITY);
        return installed;
    }

    /** Runs the device until done: the main thread's work, and WeChat answering what reached it. */
    public void runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + RUN_TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting on the device");
            }
            shadowOf(Looper.getMainLooper()).idle();
            answerPending();
            Thread.sleep(5);
        }
    }

    /** Answers each request that the app started toward WeChat since the last call. */
    public void answerPending() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null || !PACKAGE.equals(intent.getComponent().getPackageName())
                    || intent.getExtras() == null) {
                continue;
            }
            Bundle extras = intent.getExtras();
            String appid = Uri.parse(extras.getString("_mmessage_content")).getQueryParameter("appid");
            String appPackage = extras.getString("_mmessage_appPackage");
            switch (extras.getInt("_wxapi_command_type")) {
                case ConstantsAPI.COMMAND_SENDAUTH: {
                    SendAuth.Req req = new SendAuth.Req(extras);
                    requests.add(req);
                    SendAuth.Resp resp = new SendAuth.Resp();
                    resp.state = req.state;
                    if (!cancel) {
                        // Every sign-in is granted at once with a fresh code, where WeChat would
                        // first ask the user.
                        resp.code = server.newCode(appid);
                    }
                    reply(appPackage, req, resp);
                    break;
                }
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX: {
                    SendMessageToWX.Req req = new SendMessageToWX.Req(extras);
                    requests.add(req);
                    reply(appPackage, req, new SendMessageToWX.Resp());
                    break;
                }
                // Other commands, such as payment, get no answer here, where WeChat would answer
                // them.
                default:
                    break;
            }
        }
    }

    private void reply(String appPackage, BaseReq req, BaseResp resp) {
        resp.transaction = req.transaction;
        resp.errCode = cancel ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK;
        send(appPackage, resp);
    }

    /** Hands resp to appPackage's wxapi.WXEntryActivity, as WeChat does, and starts that activity. */
    public void send(String appPackage, BaseResp resp) {
        Intent started = intentFor(appPackage, resp);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> entry = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
            Robolectric.buildActivity(entry, started).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no " + started.getComponent().getClassName(), e);
        }
    }

    /** The intent that WeChat's answer resp becomes, sent through the SDK toward appPackage. */
    public Intent intentFor(String appPackage, BaseResp resp) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = appPackage;
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        args.content = "weixin://sendresp";
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity();
    }

    /** WeChat's provider: records mini-program launches; other queries find nothing. */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (!"launchWXMiniprogram".equals(uri.getLastPathSegment())) {
                return null;
            }
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = args[1];
            req.path = args[2];
            req.miniprogramType = Integer.parseInt(args[3]);
            // A launch is only recorded and answered with an empty cursor; WeChat would open the
            // mini-program.
            installed.requests.add(req);
            return new MatrixCursor(new String[0]);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
