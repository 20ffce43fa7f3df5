/*
 * Checks that WeChatUserInfo parses a userinfo JSON reply and, through getHashMap, copies its
 * fields, the token set after parsing, and a success code and message into the caller's map under
 * the keys asserted here.
 */
package com.brilavan.social.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class WeChatUserInfoTest {
    private static final String REPLY = "{\"openid\":\"o1\",\"nickname\":\"Lin\",\"sex\":1,\"province\":\"Guangdong\","
            + "\"city\":\"Shenzhen\",\"country\":\"CN\",\"headimgurl\":\"https://img.example/a.png\",\"unionid\":\"u1\"}";

    @Test
    public void parsesUserInfoIntoItsMap() {
        WeChatUserInfo info = new WeChatUserInfo();
        assertTrue(info.parse(REPLY));
        info.setToken("token1");
        HashMap<String, String> map = new HashMap<>();
        info.getHashMap(map);
        assertEquals("o1", map.get("openid"));
        assertEquals("Lin", map.get("nickname"));
        assertEquals("1", map.get("sex"));
        // The map key is headimgUrl, with a capital U, although the JSON field is headimgurl.
        assertEquals("https://img.example/a.png", map.get("headimgUrl"));
        assertEquals("token1", map.get("accesstoken"));
        assertEquals("1", map.get("retCode"));
        assertEquals("获取用户信息成功", map.get("reason"));

        // Swapping the unionid field for an unrelated one makes parse return false, so a reply
        // without unionid is refused.
        assertFalse(new WeChatUserInfo().parse(REPLY.replace("\"unionid\":\"u1\"", "\"x\":1")));
    }
}
