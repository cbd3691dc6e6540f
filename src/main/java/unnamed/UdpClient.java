/*
 * Owns at most one bound DatagramSocket. listen replaces it and starts a receive thread tied to
 * that socket, stop closes it, which ends that thread, and sendTo uses it while it is open.
 */
package unnamed;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * One UDP socket bound to a local port: a receive thread hands every datagram to the callback,
 * and sendTo goes out from the same port, so the device can answer to the sender's address.
 */
public class UdpClient {
    public static final String TAG = "lxUdp";

    public interface UdpCallback {
        void onUdpData(UdpClient client, byte[] data, int len);
    }

    private DatagramSocket socket = null;

    /**
     * A second call closes the first socket and binds again.
     */
    public synchronized void listen(int localPort, final UdpCallback callback) {
        stop();
        try {
            // Created unbound because SO_REUSEADDR has to be set before bind.
            final DatagramSocket s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(localPort));
            socket = s;
            new Thread("UdpClient:" + localPort) {
                @Override
                public void run() {
                    // One buffer is reused for every packet, so the bytes passed to the callback
                    // are valid only during the call; copy them to keep them.
                    byte[] buf = new byte[64 * 1024];
                    while (!s.isClosed()) {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        try {
                            s.receive(packet);
                        } catch (IOException e) {
                            // When stop closes the socket, receive throws and the thread ends; any
                            // other receive error also ends it.
                            break;
                        }
                        if (callback != null) {
                            callback.onUdpData(UdpClient.this, packet.getData(), packet.getLength());
                        }
                    }
                }
            }.start();
        } catch (IOException e) {
            // On failure socket stays null, because stop ran first, so sendTo falls back to a
            // passing socket.
            LogUtil.e(TAG, "listen %d: %s", localPort, e);
        }
    }

    /**
     * Without a bound socket the datagram goes out from a passing one. False when it cannot be
     * sent.
     */
    public boolean sendTo(String ip, int port, byte[] data) {
        // Read once without the lock, so a concurrent stop cannot set it to null between the check
        // and send; if the socket closes in that gap, send throws and the result is false.
        DatagramSocket s = socket;
        try {
            // An unknown host throws UnknownHostException, which is an IOException, so that case
            // also returns false.
            DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(ip), port);
            if (s != null && !s.isClosed()) {
                s.send(packet);
            } else {
                DatagramSocket once = new DatagramSocket();
                once.send(packet);
                once.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
