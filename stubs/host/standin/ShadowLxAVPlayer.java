/*
 * Stand-in for the native player library lxAVPlayer (with lxffmpeg), which is not here: a Robolectric shadow
 * that fills com.briviLio.lxAVPlayer's native methods and calls back into it as the library would. For an
 * rtsp:// URL it fetches the drone stand-in's video (DroneStandIn: host and port from the URL, the stream name
 * as the first line, then records of [int length][short width][short height] JPEG plus tail bytes), hands each
 * JPEG on as stream type 0 and the last bIFrameTailData bytes as the I-frame tail data. For a local file it
 * reports Open, Start and Stop: it decodes nothing. State codes are the player's: 0 Nil, 1 Error, 2 Open,
 * 3 Start, 4 Pause, 5 Stop.
 */
package standin;

import com.briviLio.lxAVPlayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = lxAVPlayer.class, isInAndroidSdk = false)
public class ShadowLxAVPlayer {
    private static final AtomicLong HANDLES = new AtomicLong();
    @RealObject private lxAVPlayer player;
    private long handle;
    private volatile int state;
    private volatile Socket socket;

    @Implementation
    protected long ntvPlayInit(String key) {
        return handle = HANDLES.incrementAndGet();
    }

    @Implementation
    protected void ntvPlayRelease(long h) {
        close();
    }

    @Implementation
    protected int ntvStartPlay(long h, boolean block, int channel, int code, String path) {
        close();
        if (path != null && path.startsWith("rtsp://")) {
            Socket s = new Socket();
            socket = s;
            Thread t = new Thread(() -> play(s, URI.create(path)), "lxAVPlayer-standin");
            t.setDaemon(true);
            t.start();
            return 0;
        }
        if (path == null || !new File(path).isFile()) {
            report(1);
            return -1;
        }
        report(2);
        report(3);
        report(5);
        return 0;
    }

    @Implementation
    protected void ntvStopPlay(long h) {
        boolean playing = state >= 2 && state <= 4;
        close();
        if (playing) report(5);
    }

    @Implementation
    protected void ntvPausePlay(long h) {
        if (state == 3) report(4);
    }

    @Implementation
    protected void ntvContinuePlay(long h) {
        if (state == 4) report(3);
    }

    @Implementation
    protected int ntvPlayState(long h) {
        return state;
    }

    private void close() {
        Socket s = socket;
        socket = null;
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }

    private void play(Socket s, URI url) {
        boolean opened = false;
        try {
            s.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? 554 : url.getPort()), 2000);
            s.getOutputStream().write((url.getPath().substring(1) + "\n").getBytes(StandardCharsets.UTF_8));
            DataInputStream in = new DataInputStream(s.getInputStream());
            report(2);
            opened = true;
            while (socket == s) {
                byte[] b = new byte[in.readInt()];
                int w = in.readUnsignedShort(), h = in.readUnsignedShort();
                in.readFully(b);
                if (socket != s) break;
                if (state == 2) report(3);
                if (state == 4) continue;
                int t = player.bIFrameTailData;
                if (t > 0 && b.length >= t) {
                    byte[] tail = Arrays.copyOfRange(b, b.length - t, b.length);
                    b = Arrays.copyOf(b, b.length - t);
                    call("lgAVPlayerTailDataCbk", ClassParameter.from(byte[].class, tail));
                }
                call("lgCallbacAVPlayerStream", ClassParameter.from(long.class, handle), ClassParameter.from(byte[].class, b),
                        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, w), ClassParameter.from(int.class, h));
            }
        } catch (IOException e) {
            if (socket == s) {
                socket = null;
                report(opened ? 5 : 1);
            }
        }
    }

    private void report(int s) {
        state = s;
        call("lgCallbacAVPlayerSate", ClassParameter.from(long.class, handle), ClassParameter.from(int.class, s));
    }

    private void call(String method, ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(player, method, args);
    }
}
