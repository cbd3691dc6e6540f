/*
 * Stand-in for the native player library lxAVPlayer (with lxffmpeg), which is not here: a Robolectric shadow
 * that fills com.briviLio.lxAVPlayer's native methods and calls back into it as the library would. For an
 * rtsp:// URL it fetches the drone stand-in's video (DroneStandIn: host and port from the URL, the stream name
 * as the first line, then records of [int length][short width][short height] JPEG plus tail bytes), hands each
 * JPEG on as stream type 0 and the last bIFrameTailData bytes as the I-frame tail data. A local file is played
 * from the JPEG images in a row that it holds (the drone stand-in's and the phone's recordings), each handed on
 * as type 0 at the drone stand-in's frame rate, with its position, length, pause, continue and seek; it reports
 * Stop at its end, and Error for a file with no image in it. State codes are the player's: 0 Nil, 1 Error,
 * 2 Open, 3 Start, 4 Pause, 5 Stop.
 */
package standin;

import com.briviLio.lxAVPlayer;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
    private static final int FRAME_MS = 1000 / DroneStandIn.FPS;
    private volatile Thread fileThread;
    private volatile List<Frame> frames = new ArrayList<>();
    private volatile int next;

    /** One JPEG image of a file and its size. */
    private static class Frame {
        final byte[] jpeg;
        final int w, h;

        Frame(byte[] jpeg, int w, int h) {
            this.jpeg = jpeg;
            this.w = w;
            this.h = h;
        }
    }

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
        List<Frame> f = new ArrayList<>();
        try {
            if (path != null && new File(path).isFile()) f = jpegFrames(Files.readAllBytes(new File(path).toPath()));
        } catch (IOException ignored) {
        }
        if (f.isEmpty()) {
            report(1);
            return -1;
        }
        frames = f;
        next = 0;
        report(2);
        Thread t = new Thread(this::playFile, "lxAVPlayer-standin");
        fileThread = t;
        t.setDaemon(true);
        t.start();
        return 0;
    }

    private void playFile() {
        Thread self = Thread.currentThread();
        report(3);
        while (fileThread == self) {
            int i = next;
            if (state == 4) {
                sleep();
                continue;
            }
            if (i >= frames.size()) {
                fileThread = null;
                report(5);
                break;
            }
            next = i + 1;
            Frame f = frames.get(i);
            stream(f.jpeg, f.w, f.h);
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(FRAME_MS);
        } catch (InterruptedException ignored) {
        }
    }

    /** The JPEG images in a row at the start of data, found by their markers; a broken one ends the list. */
    private static List<Frame> jpegFrames(byte[] d) {
        List<Frame> out = new ArrayList<>();
        for (int start = 0; start + 1 < d.length && u(d, start) == 0xFF && u(d, start + 1) == 0xD8; ) {
            int p = start + 2, w = 0, h = 0;
            while (p + 3 < d.length && u(d, p) == 0xFF && u(d, p + 1) != 0xD9) {
                int m = u(d, p + 1);
                if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC && p + 8 < d.length) {
                    h = u(d, p + 5) << 8 | u(d, p + 6);
                    w = u(d, p + 7) << 8 | u(d, p + 8);
                }
                p += 2 + (u(d, p + 2) << 8 | u(d, p + 3));
                // after the scan header, the coded data runs to the next marker that is not a stuffed 0 or a restart
                while (m == 0xDA && p + 1 < d.length && !(u(d, p) == 0xFF && u(d, p + 1) != 0 && (u(d, p + 1) & 0xF8) != 0xD0)) p++;
            }
            if (p + 1 >= d.length || u(d, p) != 0xFF || u(d, p + 1) != 0xD9 || w == 0 || h == 0) break;
            out.add(new Frame(Arrays.copyOfRange(d, start, p + 2), w, h));
            start = p + 2;
        }
        return out;
    }

    private static int u(byte[] d, int i) {
        return d[i] & 0xFF;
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

    @Implementation
    protected long ntvGetDurTimeMs(long h) {
        return (long) frames.size() * FRAME_MS;
    }

    @Implementation
    protected long ntvGetCurTimeMs(long h) {
        return (long) next * FRAME_MS;
    }

    @Implementation
    protected void ntvSeekTimeMs(long h, double ms) {
        next = (int) Math.max(0, Math.min(frames.size(), ms / FRAME_MS));
    }

    private void close() {
        fileThread = null;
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
                stream(b, w, h);
            }
        } catch (IOException e) {
            if (socket == s) {
                socket = null;
                report(opened ? 5 : 1);
            }
        }
    }

    /** Hands one JPEG frame on as stream type 0. */
    private void stream(byte[] jpeg, int w, int h) {
        call("lgCallbacAVPlayerStream", ClassParameter.from(long.class, handle), ClassParameter.from(byte[].class, jpeg),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, w), ClassParameter.from(int.class, h));
    }

    private void report(int s) {
        state = s;
        call("lgCallbacAVPlayerSate", ClassParameter.from(long.class, handle), ClassParameter.from(int.class, s));
    }

    private void call(String method, ClassParameter<?>... args) {
        ReflectionHelpers.callInstanceMethod(player, method, args);
    }
}
