package com.example.paicam;

import android.os.Handler;
import android.util.Log;

import com.example.paicam.util.MyUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * 连接电脑端的 WebSocket 客户端。
 * 向 handler 发送 what=2001（已连接）、2002（收到文本，obj）、2003（已关闭）、2004（出错，obj），
 * 发送之前先更新 MyUtils.setWsConnected。
 */
public class WsClient {
    private static final String TAG = "WsClient";

    private final String ip;
    private final int port;
    private final String path;
    private final Handler handler;
    private WebSocketClient client;
    /** disconnect() 之后旧连接的回调不再影响状态 */
    private volatile boolean stopped = false;

    public WsClient(String ip, int port, String path, Handler handler) {
        this.ip = ip;
        this.port = port;
        this.path = path;
        this.handler = handler;
    }

    public void connect() {
        // With a null or empty ip no client is created, so isConnected stays false and send does
        // nothing.
        if (ip == null || ip.isEmpty()) {
            Log.i(TAG, "no PC address, not connecting");
            return;
        }
        // path is joined directly after the port with no separator, so it must be empty or start
        // with "/".
        client = new WebSocketClient(URI.create("ws://" + ip + ":" + port + path)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                report(true, 2001, null);
            }

            @Override
            public void onMessage(String message) {
                // Text messages skip report, so they never change the connected flag.
                if (!stopped) handler.obtainMessage(2002, message).sendToTarget();
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                report(false, 2003, reason);
            }

            @Override
            public void onError(Exception ex) {
                report(false, 2004, String.valueOf(ex.getMessage()));
            }
        };
        // The library connects on its own thread, so the callbacks arrive off the handler's thread
        // and reach it only as messages.
        client.connect();
    }

    private void report(boolean connected, int what, Object obj) {
        if (stopped) return;
        MyUtils.setWsConnected(connected);
        handler.obtainMessage(what, obj).sendToTarget();
    }

    public void disconnect() {
        // Set first, so the callbacks that close() below triggers are ignored.
        stopped = true;
        MyUtils.setWsConnected(false);
        if (client != null) client.close();
    }

    public void send(String text) {
        if (isConnected()) client.send(text);
    }

    public boolean isConnected() {
        return client != null && client.isOpen();
    }
}
