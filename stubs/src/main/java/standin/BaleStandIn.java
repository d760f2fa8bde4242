// Stand-in for Bale's bot API server: on 127.0.0.1 for one bot token and group, it answers only what Zen
// calls (getUpdates, sendMessage). A line "ali: salam" on standard input is member ali posting in the group.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaleStandIn {
    private final String token;
    private final String group;
    private final PrintStream out;
    private final HttpServer http;
    private final List<JsonObject> updates = new ArrayList<>();
    private long nextUpdateId = 1;
    private long nextMessageId = 1;

    public BaleStandIn(int port, String token, String group, PrintStream out) throws IOException {
        this.token = token;
        this.group = group;
        this.out = out;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        BaleStandIn bale = new BaleStandIn(Integer.parseInt(args[0]), args[1], args[2], out);
        out.println("Bale stand-in on http://127.0.0.1:" + bale.getPort() + " for group " + args[2] + ": type member: text");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            bale.post(line);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** "ali: salam": member ali posts salam in the group. */
    public synchronized void post(String line) {
        int colon = line.indexOf(": ");
        if (colon < 1) {
            out.println("Type member: text");
            return;
        }
        String member = line.substring(0, colon);
        JsonObject from = new JsonObject();
        // Every sender's first name and username are both the typed member name, with no
        // last_name, unlike real Bale users.
        from.addProperty("first_name", member);
        from.addProperty("username", member);
        JsonObject message = message(line.substring(colon + 2));
        message.add("from", from);
        JsonObject update = new JsonObject();
        update.addProperty("update_id", nextUpdateId++);
        update.add("message", message);
        updates.add(update);
        notifyAll();
    }

    private synchronized JsonArray getUpdates(long offset, int timeout) {
        updates.removeIf(update -> update.get("update_id").getAsLong() < offset);
        long deadline = System.currentTimeMillis() + timeout * 1000L;
        try {
            for (long left = deadline - System.currentTimeMillis(); updates.isEmpty() && left > 0; left = deadline - System.currentTimeMillis()) {
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        JsonArray result = new JsonArray();
        updates.forEach(result::add);
        return result;
    }

    private synchronized JsonObject message(String text) {
        JsonObject chat = new JsonObject();
        chat.addProperty("id", group);
        chat.addProperty("type", "group");
        JsonObject message = new JsonObject();
        message.addProperty("message_id", nextMessageId++);
        message.add("chat", chat);
        message.addProperty("date", System.currentTimeMillis() / 1000);
        message.addProperty("text", text);
        return message;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        int status = 200;
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", true);
        // A wrong token gives 401 Unauthorized for every path; with the right one, only getUpdates
        // and sendMessage are answered and anything else gets 404, whereas Bale's real bot API
        // offers many more methods.
        if (!path.equals("/bot" + token + "/" + method)) {
            status = 401;
        } else if (method.equals("getUpdates")) {
            String query = exchange.getRequestURI().getRawQuery();
            answer.add("result", getUpdates(param(query, "offset"), (int) param(query, "timeout")));
        } else if (method.equals("sendMessage")) {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            String text = request.get("text").getAsString();
            // Only the one group passed to the constructor exists, so any other chat_id gets 400
            // chat not found, where the real API accepts any chat the bot belongs to.
            if (!group.equals(request.get("chat_id").getAsString())) {
                status = 400;
            } else {
                out.println("[Bale " + group + "] " + text);
                answer.add("result", message(text));
            }
        } else {
            status = 404;
        }
        if (status != 200) {
            answer.addProperty("ok", false);
            answer.addProperty("error_code", status);
            answer.addProperty("description", status == 401 ? "Unauthorized" : status == 400 ? "Bad Request: chat not found" : "Not Found");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static long param(String query, String name) {
        Matcher matcher = Pattern.compile("(^|&)" + name + "=(-?\\d+)").matcher(query == null ? "" : query);
        return matcher.find() ? Long.parseLong(matcher.group(2)) : 0;
    }
}
