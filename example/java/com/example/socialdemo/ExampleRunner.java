/*
 * Drives the library end to end under Robolectric. HttpClient is pointed at a local WeChatServer
 * through the base-URL system property, WeChatApp is installed, and the Application is handed to
 * CoreManager. WeChatApi then runs through init, two shares, login and a profile fetch, printing
 * each result. Each callback appends to answers and await pumps WeChatApp until one arrives, so
 * the calls run strictly one after another. It then exercises MetasecManager with its log routed
 * to stdout, and walks a Request by hand through body building, parsing, delivery and finishing,
 * using a NetworkResponse built in place.
 */
package com.example.socialdemo;

import android.app.Application;
import android.graphics.Bitmap;

import com.brilavan.core.common.net.HttpClient;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.metasec.MetasecManager;
import com.brilavan.social.SocialLoginResult;
import com.brilavan.social.wechat.WeChatApi;
import com.sigmob.volley.NetworkResponse;
import com.sigmob.volley.Request;
import com.sigmob.volley.RequestQueue;
import com.sigmob.volley.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.wechat.WeChatApp;
import stubs.wechat.WeChatServer;

/**
 * The example app's part, run under Robolectric with the stand-ins for WeChat and its servers:
 * mvn -q test -Dtest=ExampleRunner
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    /**
     * Results from the share, login and profile callbacks, queued in arrival order; await removes
     * the head, so the list is empty again between steps.
     */
    private final List<SocialLoginResult> answers = new ArrayList<>();
    private WeChatApp weChat;

    /**
     * Pumps WeChatApp until some callback has added a result, then removes and prints the oldest
     * one; each step must await exactly once, or a later await would print an earlier step's
     * answer.
     */
    private void await(String job) throws InterruptedException {
        weChat.runUntil(() -> !answers.isEmpty());
        SocialLoginResult answer = answers.remove(0);
        System.out.println(job + ": retCode=" + answer.getRetCode() + " reason=" + answer.getReason());
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WeChatServer server = new WeChatServer();
        // Must be set before any WeChatApi call, because HttpClient reads the property on every
        // get and resolves the request path against the server's address.
        System.setProperty(HttpClient.BASE_URL_PROPERTY, server.start());
        weChat = WeChatApp.install(app, server);
        CoreManager.getInstance().init(app);

        WeChatApi api = WeChatApi.getInstance();
        api.init(app, result -> System.out.println("init: " + result + " appid=" + api.getAppid()));
        // Waits for the config fetch that init starts; the tests treat mGetWXInfo reaching 2 as
        // that fetch having completed.
        weChat.runUntil(() -> api.mGetWXInfo == 2);
        api.shareText("Hello", "Hello from the example", 0, answers::add);
        await("shareText");
        api.shareImage("Image", "A picture", 0, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), answers::add);
        await("shareImage");
        api.login(answers::add);
        await("login");
        api.updateUserInfo(answers::add);
        await("updateUserInfo");
        System.out.println("user: " + api.getUserInfo().nickname + " openid=" + api.getUserInfo().openid);
        server.stop();

        // No licence ships, so the security SDK's gate holds: isInit stays false and report does nothing.
        ShadowLog.stream = System.out;
        MetasecManager metasec = new MetasecManager();
        metasec.init("device-1", "install-1");
        metasec.report("launch");
        ShadowLog.stream = null;
        System.out.println("metasec isInit: " + metasec.isInit);

        // getParams reads the openid from getUserInfo, so the body can only be built after
        // updateUserInfo has filled the profile.
        Request<String> request = new Request<String>(1, "https://api.socialdemo.example/report", null) {
            @Override
            public Map<String, String> getParams() {
                // LinkedHashMap keeps insertion order, so getBody sees user before event on every
                // run.
                Map<String, String> params = new LinkedHashMap<>();
                params.put("user", api.getUserInfo().openid);
                params.put("event", "share");
                return params;
            }

            @Override
            public Response<String> parseNetworkResponse(NetworkResponse response) {
                // Decodes the raw bytes as UTF-8; the status code is not looked at.
                return new Response<>(new String(response.data, StandardCharsets.UTF_8));
            }

            @Override
            public void deliverResponse(String response) {
                System.out.println("request response: " + response);
            }
        };
        request.setFinishedListener(new Request.RequestFinishedListener() {
            @Override
            public void onResponseReceived(Request<?> finished, Response<?> response) {
                System.out.println("request listener got: " + response.result);
            }

            @Override
            public void onRequestFinished(Request<?> finished) {
                System.out.println("request finished: " + finished);
            }
        });
        // The queue is attached before finish at the end; RequestQueue.finish is what notifies the
        // request's finished listener.
        request.setRequestQueue(new RequestQueue()).setSequence(1);
        System.out.println("request body: " + new String(request.getBody(), StandardCharsets.UTF_8));
        // Parses a NetworkResponse with status 200 built here, then calls deliverResponse,
        // postResponse and finish by hand in that order.
        Response<String> response = request.parseNetworkResponse(new NetworkResponse(200, "ok".getBytes(StandardCharsets.UTF_8)));
        request.deliverResponse(response.result);
        request.postResponse(response);
        request.finish("done");
    }
}
