/*
 * Stand-in for the MJX camera drone (a device, not here) that unnamed.MjxController talks to over Wi-Fi.
 * It speaks the controller's protocol on a loopback address: JSON commands on TCP 8080, control frames received
 * on UDP 9001, its photo/record button frames (types 17, 18) sent to the app's UDP 8001, the SD card's file list
 * and downloads on ports named in its replies, served from a folder, and the video the player stand-in
 * (ShadowLxAVPlayer) fetches on TCP 554: records of [int length][short width][short height] followed by a JPEG
 * of the drone's current state and the 8 bytes of tail info. Its recordings are those JPEG frames in a row.
 * Its flight controller takes the control frames (layout in unnamed.DroneControl): take-off, landing and stop
 * change its flight state, speed and headless follow the frames, lock toggles with each press; while an app
 * is connected it sends its status to the app's UDP 8001 as type 208 every 100 ms.
 * Run in-process (start/stop) or as its own program: java standin.DroneStandIn [127.0.0.1 [sd folder]].
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class DroneStandIn {
    public static final int CMD_PORT = 8080, CONTROL_PORT = 9001, APP_PORT = 8001, VIDEO_PORT = 554;
    public static final int WIDTH = 160, HEIGHT = 120, FPS = 20;
    public static final String RTSP_NAME = "live";
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-+.\\w]+))");

    private final InetAddress host;
    private final File sdDir;
    private final List<Closeable> open = new ArrayList<>();
    private final Map<String, Integer> mediaAttr = new LinkedHashMap<>();
    private volatile boolean running, cardPresent = true, recording, flip, mirror, holdTransfers;
    private volatile boolean headless, locked;
    private volatile int flightState, speed, lastCommands;
    private volatile String specialVal = "305419896/4660";
    private volatile Socket appSocket;
    private volatile byte[] lastControlFrame;
    private volatile int controlFrameCount;
    private int frameNo;
    private byte seq;
    private ByteArrayOutputStream recordBuffer;

    /** host must be a loopback address (127.x.y.z); sdDir is the SD card's folder, created on start. */
    public DroneStandIn(String host, File sdDir) throws IOException {
        this.host = InetAddress.getByName(host);
        if (!this.host.isLoopbackAddress()) throw new IllegalArgumentException("not a loopback address: " + host);
        this.sdDir = sdDir;
        for (String k : new String[]{"saturation", "hue", "brightness", "contrast", "specialeffects", "awb", "iso", "resolution"}) {
            mediaAttr.put(k, 0);
        }
    }

    public synchronized void start() throws IOException {
        if (running) return;
        sdDir.mkdirs();
        try {
            ServerSocket cmd = server(CMD_PORT), video = server(VIDEO_PORT);
            DatagramSocket udp = new DatagramSocket(new InetSocketAddress(host, CONTROL_PORT));
            keep(udp);
            running = true;
            thread(() -> accept(cmd, true));
            thread(() -> accept(video, false));
            thread(() -> receiveControl(udp));
            thread(this::sendStatus);
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    /** Closes every socket: the app sees the command connection end. Files and state stay. */
    public synchronized void stop() {
        running = false;
        synchronized (open) {
            for (Closeable c : open) {
                try { c.close(); } catch (IOException ignored) { }
            }
            open.clear();
        }
        appSocket = null;
    }

    public String getHost() { return host.getHostAddress(); }
    public File getSdDir() { return sdDir; }
    public boolean isRecording() { return recording; }
    public boolean isCardPresent() { return cardPresent; }
    public void setCardPresent(boolean present) { cardPresent = present; if (!present) recording = false; }
    /** While held, a list or download port keeps its connection open after the data, as a slow transfer would. */
    public void setHoldTransfers(boolean hold) { holdTransfers = hold; }
    /** The "a/b" that streamvideo_res carries; null leaves specialval out of the reply. */
    public void setSpecialVal(String value) { specialVal = value; }
    /** The last datagram received on UDP 9001, whole (header and payload), or null. */
    public byte[] lastControlFrame() { byte[] f = lastControlFrame; return f == null ? null : f.clone(); }
    public int controlFrameCount() { return controlFrameCount; }
    /** 0 landed, 1 calibrating, 2 flying. */
    public int getFlightState() { return flightState; }
    public int getSpeed() { return speed; }
    public boolean isHeadless() { return headless; }
    public boolean isLocked() { return locked; }
    public boolean isFlipped() { return flip; }

    /** The drone's photo button: a type-17 frame to the app's UDP 8001. False when no app is connected. */
    public boolean pressPhotoButton() { return sendFrame(17, new byte[]{1}); }

    /** The drone's record button: a type-18 frame to the app's UDP 8001. */
    public boolean pressRecordButton() { return sendFrame(18, new byte[]{1}); }

    /** Sends a frame with the 12-byte header to the connected app's UDP 8001. */
    public synchronized boolean sendFrame(int type, byte[] payload) {
        Socket app = appSocket;
        if (app == null) return false;
        int len = 12 + payload.length;
        byte[] f = new byte[len];
        System.arraycopy(new byte[]{91, 82, 116, 62, (byte) len, (byte) (len >> 8), 1, seq++, (byte) type, (byte) (type >> 8)}, 0, f, 0, 10);
        System.arraycopy(payload, 0, f, 12, payload.length);
        f[10] = (byte) checksum(f);
        try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, 0))) {
            s.send(new DatagramPacket(f, len, app.getInetAddress(), APP_PORT));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The frame checksum: the sum of all bytes but index 10, folded to 8 bits, inverted. */
    public static int checksum(byte[] frame) {
        int s = 0;
        for (int i = 0; i < frame.length; i++) if (i != 10) s += frame[i] & 255;
        while (s >> 8 != 0) s = (s & 255) + (s >> 8);
        return ~s & 255;
    }

    private ServerSocket server(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        keep(s);
        s.bind(new InetSocketAddress(host, port));
        return s;
    }

    private void keep(Closeable c) {
        synchronized (open) { open.add(c); }
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "drone-standin");
        t.setDaemon(true);
        t.start();
    }

    private void accept(ServerSocket server, boolean commands) {
        while (running) {
            try {
                Socket c = server.accept();
                keep(c);
                thread(() -> { if (commands) serveCommands(c); else serveVideo(c); });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receiveControl(DatagramSocket udp) {
        byte[] b = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(b, b.length);
                udp.receive(p);
                lastControlFrame = Arrays.copyOf(p.getData(), p.getLength());
                if (p.getLength() > 12 && (b[8] & 255) == 224) control(Arrays.copyOfRange(b, 12, p.getLength()));
                controlFrameCount++;
            } catch (IOException e) {
                return;
            }
        }
    }

    // A state (0x66) or status (0x68) packet: commands act when their bit comes on.
    private void control(byte[] p) {
        int n = p.length, x = 0;
        if (n < 12 || ((p[0] & 255) != 0x66 && (p[0] & 255) != 0x68) || (p[n - 1] & 255) != 0x99) return;
        for (int i = 1; i < n - 2; i++) x ^= p[i];
        if ((byte) x != p[n - 2]) return;
        int on = p[7] & ~lastCommands;
        lastCommands = p[7];
        if ((on & 1) != 0 && flightState == 0) flightState = 2;
        if ((on & 6) != 0) flightState = 0;
        if ((on & 16) != 0) locked = !locked;
        speed = p[8] & 3;
        headless = (p[8] & 4) != 0;
    }

    // The flight controller's status: state, speed, battery 100 %, headless and app control on.
    private void sendStatus() {
        while (running) {
            byte[] s = {(byte) 0x88, (byte) flightState, (byte) speed, 100, (byte) ((headless ? 1 : 0) | 2), 0, 0};
            s[6] = (byte) (s[1] ^ s[2] ^ s[3] ^ s[4] ^ s[5]);
            sendFrame(208, s);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // Commands arrive as JSON objects back to back, without delimiters: split them by their braces.
    private void serveCommands(Socket c) {
        appSocket = c;
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream obj = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n, depth = 0;
            boolean str = false, esc = false;
            while ((n = in.read(b)) >= 0) {
                for (int i = 0; i < n; i++) {
                    int ch = b[i];
                    if (depth == 0 && ch != '{') continue;
                    obj.write(ch);
                    if (str) {
                        if (esc) esc = false; else if (ch == '\\') esc = true; else if (ch == '"') str = false;
                    } else if (ch == '"') {
                        str = true;
                    } else if (ch == '{') {
                        depth++;
                    } else if (ch == '}' && --depth == 0) {
                        try {
                            command(c, new String(obj.toByteArray(), StandardCharsets.UTF_8));
                        } catch (RuntimeException ignored) {
                        }
                        obj.reset();
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (appSocket == c) appSocket = null;
        }
    }

    private void command(Socket c, String text) throws IOException {
        Map<String, String> m = new HashMap<>();
        Matcher f = FIELD.matcher(text);
        while (f.find()) m.put(f.group(1), f.group(2) != null ? f.group(2) : f.group(3));
        String type = m.get("type"), name = m.get("filename");
        if (type == null) return;
        String reply;
        switch (type) {
            case "getversioninfo":
                reply = json(type, "firmware", 1);
                break;
            case "getdeviceparameter":
                reply = json(type + "_res", "fwversion", "standin-1.0", "ptz", 0);
                break;
            case "getvideostatus":
                reply = json(type + "_res", "wdr", 0, "mirror", mirror ? 1 : 0, "flip", flip ? 1 : 0, "width", WIDTH, "height", HEIGHT,
                        "fps", FPS, "bitrate", 1000, "resolution", mediaAttr.get("resolution"), "capability", 0, "gop", FPS, "subStatus", 0);
                break;
            case "getsdspace":
                double gb = cardPresent ? sdDir.getTotalSpace() / 1073741824.0 : 0;
                double used = gb > 0 ? 100.0 - 100.0 * sdDir.getUsableSpace() / sdDir.getTotalSpace() : 0;
                reply = json(type + "_res", "errorcode", cardPresent ? 0 : 1, "totalspace", (long) gb, "totalspace_decimals", decimals(gb),
                        "sdspace", (long) used, "sdspace_decimals", decimals(used));
                break;
            case "getmediaattr":
                List<Object> kv = new ArrayList<>();
                synchronized (mediaAttr) {
                    for (Map.Entry<String, Integer> e : mediaAttr.entrySet()) { kv.add(e.getKey()); kv.add(e.getValue()); }
                }
                reply = json(type + "_res", kv.toArray());
                break;
            case "setmediaattr":
                synchronized (mediaAttr) {
                    for (String k : mediaAttr.keySet().toArray(new String[0])) {
                        if (m.containsKey(k) && Integer.parseInt(m.get(k)) != -1) mediaAttr.put(k, Integer.parseInt(m.get(k)));
                    }
                }
                reply = json(type + "_res");
                break;
            case "streamvideo":
                reply = json(type + "_res", "rtspname", RTSP_NAME, "specialval", specialVal);
                break;
            case "takepicture":
                boolean took = cardPresent && save(".jpg", render(frameNo));
                reply = json(type + "_res", "errorcode", took ? 0 : 1);
                break;
            case "setrecordstatus":
                setRecording("1".equals(m.get("status")));
                reply = json(type + "_res", "status", recording ? 1 : 0);
                break;
            case "setflip":
            case "setmirror":
                boolean on = "1".equals(m.get("status"));
                if (type.equals("setflip")) flip = on; else mirror = on;
                reply = json(type + "_res", "status", on ? 1 : 0);
                break;
            case "getindexfile":
                StringBuilder list = new StringBuilder();
                for (File file : files()) list.append(file.getName()).append(',').append(file.length()).append('\n');
                reply = json(type + "_res", "port", serveOnce(list.length() == 0 ? null : block(list.toString())));
                break;
            case "getvideolist":
                // The videos as a length-prefixed block on the command socket.
                StringBuilder videos = new StringBuilder();
                for (File file : files()) if (file.getName().matches("(?i).*\\.(mp4|mov|avi)")) videos.append(file.getName()).append(",0\n");
                if (videos.length() > 0) send(c, block(videos.toString()));
                return;
            case "downloadfile":
                File file = name == null ? null : new File(sdDir, new File(name).getName());
                if (!cardPresent || file == null || !file.isFile()) {
                    reply = json(type + "_res", "errorcode", 1, "port", 0, "filesize", 0);
                    break;
                }
                byte[] data = Files.readAllBytes(file.toPath());
                if ("4".equals(m.get("filetype")) || "8".equals(m.get("filetype"))) data = preview(data);
                int pos = m.containsKey("pos") ? Math.min(Math.max(0, Integer.parseInt(m.get("pos"))), data.length) : 0;
                data = Arrays.copyOfRange(data, pos, data.length);
                // A 4-byte header (the size), then the file, then close.
                byte[] out = ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array();
                reply = json(type + "_res", "port", serveOnce(out), "filesize", data.length);
                break;
            case "deletefile":
                if (name != null) new File(sdDir, new File(name).getName()).delete();
                reply = json(type + "_res", "filename", name);
                break;
            case "downloadfilefinish":
                reply = json(type + "_res", "filename", name);
                break;
            default:
                reply = json(type + "_res");
        }
        send(c, reply.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(Socket c, byte[] data) throws IOException {
        synchronized (c) {
            OutputStream out = c.getOutputStream();
            out.write(data);
            out.flush();
        }
    }

    private static String json(String type, Object... kv) {
        StringBuilder s = new StringBuilder("{\"type\":\"").append(type).append('"');
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] == null) continue;
            s.append(",\"").append(kv[i]).append("\":");
            s.append(kv[i + 1] instanceof String ? "\"" + kv[i + 1] + "\"" : String.valueOf(kv[i + 1]));
        }
        return s.append('}').toString();
    }

    private static double decimals(double v) {
        return Math.round((v - Math.floor(v)) * 100) / 100.0;
    }

    private static byte[] block(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + t.length).putInt(t.length).put(t).array();
    }

    // A preview is the file's first JPEG image: a photo itself, the first frame of a recording.
    private static byte[] preview(byte[] d) {
        if (d.length < 4 || (d[0] & 255) != 0xFF || (d[1] & 255) != 0xD8) return d;
        for (int i = 2; i + 1 < d.length; i++) {
            if ((d[i] & 255) == 0xFF && (d[i + 1] & 255) == 0xD9) return Arrays.copyOf(d, i + 2);
        }
        return d;
    }

    private File[] files() {
        File[] all = cardPresent ? sdDir.listFiles(f -> f.isFile() && !f.getName().startsWith(".")) : null;
        if (all == null) return new File[0];
        Arrays.sort(all);
        return all;
    }

    // Opens a port that hands one connection the data and closes; a null body closes at once. Returns the port.
    private int serveOnce(byte[] body) throws IOException {
        ServerSocket s = server(0);
        s.setSoTimeout(10000);
        thread(() -> {
            try (ServerSocket ss = s; Socket c = ss.accept()) {
                if (body != null) send(c, body);
                while (holdTransfers && running) Thread.sleep(10);
            } catch (IOException | InterruptedException ignored) {
            }
        });
        return s.getLocalPort();
    }

    private synchronized void setRecording(boolean on) throws IOException {
        if (on && !recording && cardPresent) {
            recordBuffer = new ByteArrayOutputStream();
            recording = true;
        } else if (!on && recording) {
            recording = false;
            if (recordBuffer.size() == 0) recordBuffer.write(render(frameNo));
            save(".mp4", recordBuffer.toByteArray());
            recordBuffer = null;
        }
    }

    private synchronized boolean save(String ext, byte[] data) throws IOException {
        long t = System.currentTimeMillis();
        File f;
        while ((f = new File(sdDir, new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH).format(new Date(t)) + ext)).exists()) t++;
        Files.write(f.toPath(), data);
        return true;
    }

    /** The drone's camera: a JPEG drawn from its state (moving bar, red mark while recording, grey without card). */
    private byte[] render(int n) throws IOException {
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((n % 100) / 100f, 0.5f, 0.8f)));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.WHITE);
        g.fillRect(n * 4 % WIDTH, 0, 8, HEIGHT);
        if (recording) { g.setColor(Color.RED); g.fillRect(4, 4, 16, 16); }
        if (!cardPresent) { g.setColor(Color.DARK_GRAY); g.fillRect(WIDTH - 20, 4, 16, 16); }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private byte[] tail() {
        return new byte[]{0x53, 0x4E, (byte) ((cardPresent ? 1 : 0) | (recording ? 2 : 0)), 0, 0, 0, 0, 40};
    }

    // The player asks for a stream by name, then gets a frame record every 1/FPS second until it closes.
    private void serveVideo(Socket c) {
        try (Socket s = c) {
            String name = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (!RTSP_NAME.equals(name)) return;
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (running) {
                byte[] jpeg = render(++frameNo), tail = tail();
                synchronized (this) {
                    if (recording && recordBuffer.size() < (8 << 20)) recordBuffer.write(jpeg);
                }
                out.writeInt(jpeg.length + tail.length);
                out.writeShort(WIDTH);
                out.writeShort(HEIGHT);
                out.write(jpeg);
                out.write(tail);
                out.flush();
                Thread.sleep(1000 / FPS);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        DroneStandIn drone = new DroneStandIn(args.length > 0 ? args[0] : "127.0.0.1", new File(args.length > 1 ? args[1] : "drone-sd"));
        drone.start();
        System.out.println("drone stand-in on " + drone.getHost() + ", SD card " + drone.getSdDir().getAbsolutePath()
                + "; type photo, record, card or quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (line.trim().equals("photo")) System.out.println(drone.pressPhotoButton());
            if (line.trim().equals("record")) System.out.println(drone.pressRecordButton());
            if (line.trim().equals("card")) drone.setCardPresent(!drone.isCardPresent());
        }
        if (line == null) Thread.currentThread().join(); // no input: serve until killed
        drone.stop();
    }
}
