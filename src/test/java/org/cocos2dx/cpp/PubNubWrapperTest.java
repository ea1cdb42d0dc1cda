/*
 * Robolectric tests that run PubNubWrapper's real client against the local PubNubService. They
 * read what the client reports to native code through NativeHalf: subscriptions, messages,
 * history, leaves and failures. Each event arrives as [event, name, param1, param2, thread], and
 * await skips any event the test is not waiting for.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import stubs.NativeHalf;
import stubs.PubNubService;

@RunWith(RobolectricTestRunner.class)
public class PubNubWrapperTest {

    /**
     * Made only once, because each PubNubService binds a port and points the JVM's HTTP proxy at
     * itself; later tests reuse it.
     */
    private static PubNubService service;

    @Before
    public void start() throws Exception {
        if (service == null) {
            service = new PubNubService();
        }
        service.failing = false;
        NativeHalf.reset();
        Robolectric.setupActivity(AppActivity.class);
        PubNubWrapper.start();
        assertEquals(Arrays.asList("event", "connected", "", ""), NativeHalf.next().subList(0, 4));
    }

    /** The next native event whose name and first parameters are these; the others are passed over. */
    private static List<String> await(String... event) throws InterruptedException {
        List<String> call;
        do {
            call = NativeHalf.next();
        } while (call != null && !call.subList(1, 1 + event.length).equals(Arrays.asList(event)));
        return call;
    }

    private static void send(String message, String channel) {
        PubNubWrapper.sendMessage(message.getBytes(StandardCharsets.UTF_8), channel);
    }

    @Test
    public void chatRunsThroughTheService() throws Exception {
        PubNubWrapper.subscribe("lobby");
        // Index 4 is the thread name, which shows that native code is called on GLThread.
        assertEquals("GLThread", await("subscribed", "lobby").get(4));
        PubNubWrapper.subscribe("guild");
        // Waiting for the guild subscription too means the later guild message is not sent before
        // anyone listens for it.
        await("subscribed", "guild").get(4);

        send("not json", "lobby");
        send("{\"text\":\"héllo\"}", "lobby");
        // The first message event must be the héllo one, so "not json" raises no message event;
        // the é checks the UTF-8 round trip.
        JSONObject message = new JSONObject(await("message").get(2));
        assertEquals("lobby", message.getString("channel"));
        assertEquals("héllo", message.getJSONObject("message").getString("text"));
        // date is in seconds and is compared with Robolectric's shadow clock, allowing 1 s either
        // way.
        assertEquals(ShadowSystem.currentTimeMillis() / 1000, message.getLong("date"), 1);

        send("{\"text\":\"second\"}", "lobby");
        await("message");
        PubNubWrapper.requestChannelHistory("lobby", 1);
        // A count of 1 keeps only the newer of the two lobby messages. param1 is the JSON array
        // and param2 the channel.
        List<String> history = await("get_history");
        assertEquals("lobby", history.get(3));
        JSONArray messages = new JSONArray(history.get(2));
        assertEquals(1, messages.length());
        assertEquals("second", messages.getJSONObject(0).getJSONObject("message").getString("text"));
        assertEquals(System.currentTimeMillis() / 1000, messages.getJSONObject(0).getLong("date"), 5);

        PubNubWrapper.unsubscribe("lobby");
        send("{\"text\":\"unheard\"}", "lobby");
        send("{\"text\":\"heard\"}", "guild");
        // The unheard lobby message must not arrive after unsubscribing, so the next message event
        // comes from guild.
        assertEquals("guild", new JSONObject(await("message").get(2)).getString("channel"));
        PubNubWrapper.stop();
        // Leaves reach the service in the background after stop, so this polls for up to 10 s.
        for (int waited = 0; service.leaves.size() < 2 && waited < 100; waited++) {
            Thread.sleep(100);
        }
        assertTrue(service.leaves.toString(), service.leaves.containsAll(Arrays.asList("lobby", "guild")));
    }

    @Test
    public void failuresReachNativeCode() throws Exception {
        service.failing = true;
        send("{\"text\":\"lost\"}", "vault");
        List<String> sendFail = await("send_fail");
        assertEquals("lost", new JSONObject(sendFail.get(2)).getJSONObject("message").getString("text"));
        // param2 carries the code "125" for this failure and for each failure below.
        assertEquals("125", sendFail.get(3));
        PubNubWrapper.requestChannelHistory("vault", 5);
        assertEquals("125", await("get_history_fail", "vault").get(3));
        PubNubWrapper.subscribe("vault");
        assertEquals(Arrays.asList("event", "cant_connect", "125", "subscribe"), await("cant_connect").subList(0, 4));
        PubNubWrapper.unsubscribe("vault");
    }
}
