/*
 * Stand-in for the PC program ("电脑端") that the app sends pictures to for printing:
 *  - HTTP on 8088: POST /api/upload (multipart) saves the image part under its file_name in the
 *    folder given, prints the form fields and the byte count, answers {code, message, file};
 *    POST /appLog prints the JSON it got.
 *  - WebSocket on 8765 at /ws: prints every message from the phone; each line typed on standard
 *    input goes to the connected phone as it is.
 *  - UDP on 8765: answers a PAI_DISCOVER datagram with {"ip":"<its address>"}.
 * Usage: PcSide FOLDER [BIND-ADDRESS]  (default 127.0.0.1; 0.0.0.0 to hear UDP broadcasts)
 */
package com.example.paicam.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PcSide {
    /** One upload: its form fields and the image's bytes. */
    public static class Upload {
        public final Map<String, String> fields = new TreeMap<>();
        public byte[] image;
    }

    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();
    public final List<String> wsMessages = new CopyOnWriteArrayList<>();
    private final File folder;
    private final InetAddress bind;
    private final HttpServer http;
    private final WebSocketServer ws;
    private final DatagramSocket udp;

    public PcSide(File folder, String bindAddress) throws IOException {
        this.folder = folder;
        this.bind = InetAddress.getByName(bindAddress);
        folder.mkdirs();
        http = HttpServer.create(new InetSocketAddress(bind, 8088), 0);
        http.createContext("/api/upload", this::upload);
        http.createContext("/appLog", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[pc] /appLog " + body);
            logs.add(body);
            answer(exchange, 200, "{\"code\":0,\"message\":\"ok\"}");
        });
        http.start();
        ws = new WebSocketServer(new InetSocketAddress(bind, 8765)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                if (!"/ws".equals(handshake.getResourceDescriptor())) {
                    conn.close(1008, "path");
                    return;
                }
                System.out.println("[pc] phone connected: " + conn.getRemoteSocketAddress());
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                System.out.println("[pc] ws < " + message);
                wsMessages.add(message);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                System.out.println("[pc] phone disconnected");
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                System.out.println("[pc] ws error: " + ex);
            }

            @Override
            public void onStart() {
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(bind, 8765));
        Thread discovery = new Thread(this::answerDiscovery, "pc-udp");
        discovery.setDaemon(true);
        discovery.start();
        System.out.println("[pc] listening on " + bind.getHostAddress() + ": HTTP 8088, WebSocket 8765/ws, UDP 8765");
    }

    /** Sends a text to every connected phone. */
    public void send(String text) {
        System.out.println("[pc] ws > " + text);
        ws.broadcast(text);
    }

    public int connections() {
        return ws.getConnections().size();
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop(1000);
        udp.close();
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Upload upload = new Upload();
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;    // past the delimiter and its CRLF
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) upload.image = content;
            else upload.fields.put(name, new String(content, StandardCharsets.UTF_8));
            at = next;
        }
        String file = new File(upload.fields.getOrDefault("file_name", "photo.jpg")).getName();
        System.out.println("[pc] /api/upload " + upload.fields + ", image "
                + (upload.image == null ? "none" : upload.image.length + " bytes"));
        if (upload.image == null) {
            answer(exchange, 400, "{\"code\":1,\"message\":\"没有图像\",\"file\":\"\"}");
            return;
        }
        Files.write(new File(folder, file).toPath(), upload.image);
        uploads.add(upload);
        answer(exchange, 200, "{\"code\":0,\"message\":\"已收到 " + file + "\",\"file\":\"" + file + "\"}");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private void answerDiscovery() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!text.contains("PAI_DISCOVER")) continue;
                InetAddress own = bind;
                if (own.isAnyLocalAddress()) {    // the address that faces the sender
                    try (DatagramSocket probe = new DatagramSocket()) {
                        probe.connect(packet.getSocketAddress());
                        own = probe.getLocalAddress();
                    }
                }
                byte[] reply = ("{\"ip\":\"" + own.getHostAddress() + "\"}").getBytes(StandardCharsets.UTF_8);
                System.out.println("[pc] discovery from " + packet.getAddress().getHostAddress() + ", answered " + own.getHostAddress());
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!udp.isClosed()) System.out.println("[pc] udp error: " + e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        PcSide pc = new PcSide(new File(args.length > 0 ? args[0] : "pc-received"), args.length > 1 ? args[1] : "127.0.0.1");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) pc.send(line.trim());
        }
        Thread.currentThread().join();    // no more input: serve until killed
    }
}
