/*
 * Bridges a PubNub client to native code. Each outcome is reported through the native event(name,
 * param1, param2) call, and results arriving in PubNub callbacks are posted to the GL thread
 * through sendInGLThread. start creates one shared client on first use and tags it with the id
 * from AppActivity.getMatID. stop, subscribe, unsubscribe, sendMessage and requestChannelHistory
 * all use that client, so start must run first. Received messages, failed sends and history
 * entries are reported as JSON objects holding the channel, the message and a date in seconds.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;

import java.io.UnsupportedEncodingException;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PubNubWrapper {

    /**
     * Shared by every static method. It stays null until start runs.
     */
    private static Pubnub pubnub;

    static void start() {
        if(pubnub == null) {
            pubnub = new Pubnub("YOUR_PUBNUB_PUBLISH_KEY", "YOUR_PUBNUB_SUBSCRIBE_KEY");
            String uuid = AppActivity.getMatID();


            pubnub.setUUID(uuid);
        }
        // "connected" is emitted on every call, even when the client already existed. It goes
        // directly on the calling thread.
        event("connected","","");

    }

    static void stop() {
        pubnub.unsubscribeAllChannels();
    }

    /**
     * PubNub callbacks do not arrive on the GL thread, so they are posted there before the native
     * event is raised.
     */
    static void sendInGLThread(final String event, final String param1, final String param2) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                event(event, param1, param2);
            }
        });
    }

    static void subscribe(final String channelName) {
        Log.d("PubNub", "subscribe");

        try {
            pubnub.subscribe(channelName, new Callback() {


                        @Override
                        public void connectCallback(String channel, Object message) {
                            // Reports the requested channelName rather than the channel argument
                            // the callback receives.
                            sendInGLThread("subscribed", channelName, "");
                        }

                        @Override
                        public void errorCallback(String channel, PubnubError error)
                        {
                            // Reported as "cant_connect" with the PubNub error code and
                            // "subscribe" as the second parameter.
                            sendInGLThread("cant_connect", Integer.toString(error.errorCode), "subscribe");
                        }

                        @Override
                        public void successCallback(String channel, Object message)
                        {

                            JSONObject messageJson = new JSONObject();

                            try {
                                messageJson.put("channel", channel);
                                messageJson.put("message",message);
                                // The date is the local receive time in whole seconds, not the
                                // time the message was published.
                                messageJson.put("date", System.currentTimeMillis()/1000);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }


                            // The whole wrapper object is passed to native code as one JSON
                            // string. The second parameter is empty.
                            sendInGLThread("message",   messageJson.toString(), "");

                        }
                    }
            );

        } catch (PubnubException e1) {
            e1.printStackTrace();

            // Unlike the callbacks above, this failure is raised synchronously on the calling
            // thread, not posted to the GL thread.
            event("cant_connect", Integer.toString(e1.getPubnubError().errorCode), "subscribe");

        }
    }

    static void unsubscribe(String channelName) {
        Log.d("PubNub", "unsubscribe");
        pubnub.unsubscribe(channelName);
    }

    /**
     * messageBytes must be UTF-8 text of a JSON object. Anything else is dropped after printing
     * the stack trace, and no event is sent.
     */
    static void sendMessage(byte[] messageBytes, final String channelName) {
        String messageStr = null;
        final JSONObject message;
        try {
            messageStr = new String(messageBytes, "UTF-8");
            message = new JSONObject( messageStr );
        } catch (JSONException e1) {
            e1.printStackTrace();
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        // Only errorCallback is overridden, so a successful publish produces no event. A failure
        // reports "send_fail" with the wrapped message and the error code.
        pubnub.publish(channelName, message, new Callback() {

            public void errorCallback(String channel, PubnubError error) {

                JSONObject messageJson = new JSONObject();

                try {
                    messageJson.put("channel", channel);
                    messageJson.put("message",message);
                    messageJson.put("date",System.currentTimeMillis()/1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // If wrapping fails, native code still gets "send_fail", with an empty JSON
                    // object in place of the message.
                    sendInGLThread("send_fail", "{}", Integer.toString(error.errorCode));
                    return;
                }


                sendInGLThread("send_fail",   messageJson.toString(), Integer.toString(error.errorCode));

            }
        });
    }

    static void requestChannelHistory(String channelName, int limit) {
        Log.d("PubNub", "requestChannelHistory");

        pubnub.history(channelName, true, limit, new Callback() {
            public void successCallback(String channel, Object response) {
                JSONArray parsedMessages = new JSONArray();
                try{
                    JSONArray history = (JSONArray)response;
                    // The code expects the first element of the response to be the array of
                    // entries. Each entry must hold "message" and "timetoken" fields.
                    JSONArray messages = history.getJSONArray(0);
                    for (int i = 0; i < messages.length(); i++){

                        JSONObject message = messages.getJSONObject(i);
                        JSONObject parsedMessage = new JSONObject();
                        parsedMessage.put("message", message.get("message"));
                        parsedMessage.put("channel", channel);
                        // PubNub timetokens count units of 100 ns, so dividing by 10^7 gives
                        // seconds. For example, 14000000000000000 becomes 1400000000.
                        parsedMessage.put("date",message.getLong("timetoken")/10000000L);
                        parsedMessages.put(parsedMessage);
                    }
                }catch (Exception e) {
                    // On a parse error the entries gathered so far are still sent. An empty array
                    // is sent if none were gathered.
                    e.printStackTrace();
                }
                sendInGLThread("get_history", parsedMessages.toString(),channel);
            }


            public void errorCallback(String channel, PubnubError error)
            {

                // The parameter order differs from get_history: the channel comes first, then the
                // error code.
                sendInGLThread("get_history_fail", channel, Integer.toString(error.errorCode));

                System.out.println(error.toString());
            }
        });

    }

    private static native void event(String name, String param1, String param2);

}
