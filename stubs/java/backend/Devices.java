// Stands in for the devices the app reaches over the LAN, each on 127.0.0.1 and recording what it was told:
// the IoT machine controller (POST form /api/token|start|cancel, port 18081), the Tasmota-style plug
// (GET /cm?cmnd=..., 18082), the smart scale (GET /get-weight, 18083) and the offline-auth JSON ({code, time},
// 18084). Started by BackendServer, once; each of its starts clears what they received.
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Devices {
    public static final int MACHINE_PORT = 18081, PLUG_PORT = 18082, SCALE_PORT = 18083, OFFLINE_AUTH_PORT = 18084;

    /** Received commands: "token min=30&sta_id=1", "start sta_id=1", "cancel ..." */
    public static final List<String> machineCommands = Collections.synchronizedList(new ArrayList<>());
    /** Received cmnd values, e.g. "backlog pulsetime1 1900;power on", "power off". */
    public static final List<String> plugCommands = Collections.synchronizedList(new ArrayList<>());
    /** One "get-weight" per reading. */
    public static final List<String> scaleCommands = Collections.synchronizedList(new ArrayList<>());
    /** The paths fetched from the offline-auth host. */
    public static final List<String> offlineAuthRequests = Collections.synchronizedList(new ArrayList<>());

    /** What the scale reads. */
    public static double weight = 3.5;
    /** The offline OTP; it expires offlineValidMillis (a day) after it is fetched. */
    public static String offlineCode = "123456";
    public static long offlineValidMillis = 86400000L;

    private static final List<HttpServer> servers = new ArrayList<>();
    private static ServerSocket plug;

    static synchronized void start() throws IOException {
        machineCommands.clear();
        plugCommands.clear();
        scaleCommands.clear();
        offlineAuthRequests.clear();
        if (!servers.isEmpty()) return;
        HttpServer machine = create(MACHINE_PORT);
        for (String command : new String[]{"token", "start", "cancel"}) {
            machine.createContext("/api/" + command, ex -> {
                machineCommands.add(command + " " + BackendServer.decode(BackendServer.read(ex.getRequestBody())));
                reply(ex, "status", "OK");
            });
        }
        plug = new ServerSocket(PLUG_PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread plugThread = new Thread(Devices::plug, "plug");
        plugThread.setDaemon(true);
        plugThread.start();
        create(SCALE_PORT).createContext("/get-weight", ex -> {
            scaleCommands.add("get-weight");
            JsonObject o = new JsonObject();
            o.addProperty("weight", weight);
            BackendServer.send(ex, 200, o.toString());
        });
        create(OFFLINE_AUTH_PORT).createContext("/", ex -> {
            offlineAuthRequests.add(ex.getRequestURI().getPath());
            JsonObject o = new JsonObject();
            o.addProperty("code", offlineCode);
            o.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + offlineValidMillis)));
            BackendServer.send(ex, 200, o.toString());
        });
        for (HttpServer s : servers) s.start();
    }

    static synchronized void stop() {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        try { if (plug != null) plug.close(); } catch (IOException ignored) { }
    }

    /** The plug reads the request line as it comes: its commands carry JSON braces unescaped (Timer1 {...}). */
    private static void plug() {
        while (!plug.isClosed()) {
            try (Socket socket = plug.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String target = in.readLine().split(" ")[1], cmnd = "";
                while (!in.readLine().isEmpty()) { }
                for (String pair : target.substring(target.indexOf('?') + 1).split("&"))
                    if (pair.startsWith("cmnd=")) cmnd = BackendServer.decode(pair.substring(5));
                plugCommands.add(cmnd);
                JsonObject o = new JsonObject();
                // Every command gets a reply holding only POWER, which is OFF when the command
                // ends in "off" and ON otherwise, and nothing is switched or remembered between
                // requests; a real Tasmota plug answers with the result of the command it actually
                // ran.
                o.addProperty("POWER", cmnd.toLowerCase().endsWith("off") ? "OFF" : "ON");
                byte[] body = o.toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
            } catch (Exception closed) { }
        }
    }

    private static HttpServer create(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        servers.add(s);
        return s;
    }

    private static void reply(HttpExchange ex, String key, String value) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        BackendServer.send(ex, 200, o.toString());
    }
}
