/*
 * Robolectric tests call NetworkClient directly against the local content server. A paged,
 * class-filtered list and a Chinese keyword search must decode to JSON with the expected fields,
 * while a reply that is not gzip, or that is coded with a different key, must give null from
 * fetchJson and fetchText. tearDown sets the server key back to null, so later tests get replies
 * coded the default way.
 */
package com.selnotec.xiquku.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.tool.DisplayUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    @Before
    public void setUp() {
        ContentServer.start();
    }

    @After
    public void tearDown() {
        ContentServer.setKey(null);
    }

    @Test
    public void pagedFilteredListComesBackDecoded() {
        // 京剧 (classCode 1) has 12 pieces: page 2 of the hottest-first list holds the two least played.
        JsonObject reply = NetworkClient.fetchJson(ApiUrls.buildStoryListUrl(2, 1, 0, null, 1));
        // Two pages over 12 pieces, with page 2 holding the last 2, means the first page holds 10.
        assertEquals(2, reply.get("allpage").getAsInt());
        JsonArray content = reply.getAsJsonArray("content");
        assertEquals(2, content.size());
        assertEquals("110", content.get(0).getAsJsonObject().get("song_id").getAsString());
        assertEquals("111", content.get(1).getAsJsonObject().get("song_id").getAsString());
        assertEquals("京剧", content.get(1).getAsJsonObject().get("catename").getAsString());

        // A Chinese key survives the request coding.
        reply = NetworkClient.fetchJson(ApiUrls.buildStoryListUrl(1, 0, 0, "锁麟囊", 0));
        assertEquals(1, reply.get("allnum").getAsInt());
        assertEquals("锁麟囊·春秋亭", reply.getAsJsonArray("content").get(0).getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void badReplyGivesNull() {
        // not gzip
        assertNull(NetworkClient.fetchJson(DisplayUtil.getDisclaimerUrl(CoreApplication.appContext)));
        // coded with another key
        ContentServer.setKey("0123456789abcdef");
        // fetchText already gives null here, so the reply is rejected before any JSON parsing.
        assertNull(NetworkClient.fetchText(ApiUrls.buildProvinceListUrl()));
        assertNull(NetworkClient.fetchJson(ApiUrls.buildProvinceListUrl()));
    }
}
