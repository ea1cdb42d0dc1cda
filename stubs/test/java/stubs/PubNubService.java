// Stand-in for the PubNub service, for tests: an in-memory HTTP server on 127.0.0.1 that answers
// the real client's subscribe, publish, history and leave requests for any keys and channels. It
// sets the JVM's http.proxyHost and http.proxyPort to itself, so every request of the client
// reaches it. While failing is set, it answers every request with status 500.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PubNubService {

    /**
     * A held subscribe is answered after 15 s with no messages, while the real service holds one
     * for minutes.
     */
    private static final long HOLD_MILLIS = 15000;

    private static class Message {
        final String channel;
        final long timetoken;
        final String json;

        Message(String channel, long timetoken, String json) {
            this.channel = channel;
            this.timetoken = timetoken;
            this.json = json;
        }
    }

    /** The channels of each leave, as the client sent them. */
    public final List<String> leaves = Collections.synchronizedList(new ArrayList<String>());
    public volatile boolean failing;
    private final List<Message> messages = new ArrayList<Message>();
    private final HttpServer server;
    private long lastTimetoken;

    public PubNubService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Held long-polls must not block other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
    }

    private void answer(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        for (int i = 0; i < path.length; i++) {
            path[i] = URLDecoder.decode(path[i].replace("+", "%2B"), "UTF-8");
        }
        String answer = null;
        try {
            if (failing) {
                answer = null;
            } else if (path[1].equals("publish")) {
                answer = publish(path[5], path[7]);
            } else if (path[2].equals("subscribe")) {
                answer = subscribe(Arrays.asList(path[4].split(",")), Long.parseLong(query(exchange, "tt")));
            } else if (path[2].equals("history")) {
                answer = history(path[6], Integer.parseInt(query(exchange, "count")));
            } else if (path[2].equals("presence")) {
                leaves.add(path[6]);
                answer = "{\"status\":200,\"message\":\"OK\",\"action\":\"leave\",\"service\":\"Presence\"}";
            }
        } catch (InterruptedException e) {
            answer = null;
        }
        try {
            byte[] body = (answer == null ? "Internal Server Error" : answer).getBytes("UTF-8");
            exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        } catch (IOException brokenPipe) {
            // The client dropped a held long-poll.
        }
        exchange.close();
    }

    private static String query(HttpExchange exchange, String name) {
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private synchronized long nextTimetoken() {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000);
        return lastTimetoken;
    }

    private synchronized List<Message> after(List<String> channels, long timetoken) {
        List<Message> found = new ArrayList<Message>();
        for (Message message : messages) {
            if (message.timetoken > timetoken && channels.contains(message.channel)) {
                found.add(message);
            }
        }
        return found;
    }

    private synchronized String publish(String channel, String json) {
        long timetoken = nextTimetoken();
        messages.add(new Message(channel, timetoken, json));
        notifyAll();
        return "[1,\"Sent\",\"" + timetoken + "\"]";
    }

    /** tt 0 is the handshake; otherwise holds until a newer message is on the channels. */
    private synchronized String subscribe(List<String> channels, long timetoken) throws InterruptedException {
        if (timetoken == 0) {
            return "{\"t\":{\"t\":\"" + nextTimetoken() + "\",\"r\":1}}";
        }
        long deadline = System.currentTimeMillis() + HOLD_MILLIS;
        List<Message> found;
        while ((found = after(channels, timetoken)).isEmpty() && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        StringBuilder received = new StringBuilder();
        for (Message message : found) {
            received.append(received.length() == 0 ? "" : ",").append("{\"c\":").append(JSONObject.quote(message.channel))
                    .append(",\"d\":").append(message.json).append('}');
            timetoken = message.timetoken;
        }
        return "{\"t\":{\"t\":\"" + timetoken + "\",\"r\":1},\"m\":[" + received + "]}";
    }

    private synchronized String history(String channel, int count) {
        List<Message> found = after(Collections.singletonList(channel), 0);
        found = found.subList(Math.max(0, found.size() - count), found.size());
        StringBuilder entries = new StringBuilder();
        for (Message message : found) {
            entries.append(entries.length() == 0 ? "" : ",").append("{\"message\":").append(message.json)
                    .append(",\"timetoken\":").append(message.timetoken).append('}');
        }
        long start = found.isEmpty() ? 0 : found.get(0).timetoken;
        long end = found.isEmpty() ? 0 : found.get(found.size() - 1).timetoken;
        return "[[" + entries + "]," + start + "," + end + "]";
    }
}
