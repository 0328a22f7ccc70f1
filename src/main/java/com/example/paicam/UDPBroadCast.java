/*
 * Finds a device on the local network by broadcasting a fixed JSON discovery request over UDP to
 * port 8765 from each up, non-loopback IPv4 interface that has a broadcast address. sendDiscover
 * starts a background thread that collects those interface addresses through
 * getAllBroadcastAddresses and tries them in order: send the request, wait up to 3 seconds for one
 * reply, then close the socket. The first reply's text is posted to the supplied Handler with arg1
 * set to 1001, and the remaining interfaces are skipped. A timeout or error on one interface moves
 * on to the next.
 */
package com.example.paicam;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.example.paicam.util.MyUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

class UDPBroadCast extends Thread {

    private static final String DISCOVER_MSG = "{\"type\":\"PAI_DISCOVER\"}";
    private static final int DISCOVER_PORT = 8765;
    private final Context context;
    private final Handler handler;

    public UDPBroadCast(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void sendDiscover() {
        // Runs on its own thread because each receive can block for up to 3 seconds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<InterfaceAddress> addresses = getAllBroadcastAddresses();
                // An empty list covers both "no matching interface" and an enumeration failure,
                // since getAllBroadcastAddresses returns what it has instead of throwing.
                if (addresses.isEmpty()) {
                    MyUtils.Log("UDPBroadCast: no broadcast address found");
                    return;
                }

                for (InterfaceAddress ia : addresses) {
                    InetAddress broadcast = ia.getBroadcast();
                    InetAddress localAddr = ia.getAddress();
                    DatagramSocket socket = null;
                    try {
                        byte[] msg = DISCOVER_MSG.getBytes("UTF-8");

                        // The socket is bound to this interface's own address.
                        socket = new DatagramSocket(new InetSocketAddress(localAddr, 0));
                        socket.setBroadcast(true);
                        // After 3000 ms receive throws SocketTimeoutException, so with two
                        // interfaces and no replier the thread ends after about 6 seconds.
                        socket.setSoTimeout(3000);

                        MyUtils.Log("UDPBroadCast: sendDiscover via " + localAddr.getHostAddress()
                                + " -> " + broadcast.getHostAddress());
                        socket.send(new DatagramPacket(msg, msg.length, broadcast, DISCOVER_PORT));

                        // A reply longer than 1024 bytes is cut to the buffer size; getLength
                        // below gives the count actually stored.
                        byte[] buf = new byte[1024];
                        DatagramPacket reply = new DatagramPacket(buf, buf.length);
                        // Only the first datagram is read, and its sender is not checked.
                        socket.receive(reply);

                        String json = new String(reply.getData(), 0, reply.getLength(), "UTF-8").trim();
                        MyUtils.Log("UDPBroadCast: reply received: " + json);

                        Message msg2 = Message.obtain();
                        msg2.arg1 = 1001;
                        msg2.obj = json;
                        handler.sendMessage(msg2);
                        // Returning from inside try still runs the finally block, so the socket is
                        // closed.
                        return;

                    } catch (SocketTimeoutException e) {
                        MyUtils.Log("UDPBroadCast: no reply from " + broadcast.getHostAddress());
                    } catch (Exception e) {
                        MyUtils.Log("UDPBroadCast: error on " + localAddr.getHostAddress() + ": " + e.getMessage());
                    } finally {
                        // The socket stays null when binding fails, so only a created socket is
                        // closed.
                        if (socket != null) socket.close();
                    }
                }
                MyUtils.Log("UDPBroadCast: sendDiscover finished, no reply on any interface");
            }
        }).start();
    }

    private List<InterfaceAddress> getAllBroadcastAddresses() {
        List<InterfaceAddress> result = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (iface.isLoopback() || !iface.isUp()) continue;
                for (InterfaceAddress ia : iface.getInterfaceAddresses()) {
                    // Only IPv4 addresses with a non-null broadcast address are kept.
                    if (ia.getBroadcast() != null && ia.getAddress() instanceof Inet4Address) {
                        MyUtils.Log("UDPBroadCast: found interface " + iface.getName()
                                + " ip=" + ia.getAddress().getHostAddress()
                                + " broadcast=" + ia.getBroadcast().getHostAddress());
                        result.add(ia);
                    }
                }
            }
        } catch (Exception e) {
            MyUtils.Log("UDPBroadCast: getAllBroadcastAddresses error: " + e.getMessage());
        }
        return result;
    }

    @Override
    public void run() {

    }
}
