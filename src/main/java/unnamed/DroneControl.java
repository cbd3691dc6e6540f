package unnamed;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * The flight protocol: FrgmCtrl copies its sticks, trims and buttons into the public fields, and
 * the packets built from them go to the drone about every 56 ms; the drone's status frames come
 * back through onPacketReceived.
 *
 * new DroneControl(stickMax 255, trimMax 63, trimCentre 32, speedLevels 2). Sticks are 0..1
 * (0.5 = centre) and go out as stickMax steps; trims are 0..1 (0.5 = centre) and go out as
 * trimMax steps around trimCentre.
 *
 * State packet (buildStatePacket), app to drone, 12 bytes:
 *   0  0x66          start
 *   1  throttle      rollRange    x 255, rounded (128 = centre)
 *   2  yaw           pitchPercent x 255
 *   3  aileron       pitchValue   x 255, moved by 0.5 - centerX, clamped to 0..255
 *   4  elevator      rollValue    x 255, moved by 0.5 - centerY, clamped to 0..255
 *   5  aileron trim  32 + (aileTrim - 0.5) x 63, rounded, clamped to 0..63
 *   6  elevator trim 32 + (elevTrim - 0.5) x 63
 *   7  commands      bit0 take off, bit1 land, bit2 stop, bit3 gyro calibration, bit4 lock,
 *                    bit5 photo, bit6 record, bit7 flip
 *   8  modes         bits0-1 speed level, bit2 headless, bit3 roll (flip) armed,
 *                    bit4 on-screen sticks, bit5 app control, bit6 voice, bit7 altitude mode
 *   9  flip          rollState as a signed byte: 0 none, -1/1 aileron, -2/2 elevator
 *  10  checksum      XOR of bytes 1..9
 *  11  0x99          end
 * Status packet (buildStatusPacket), 13 bytes: start 0x68, bytes 1..9 as above, then
 *  10  app state     bit0 paused, bit1 drone card in use (sendFlag), bit2 mirrorV, bit3 mirrorW
 *  11  checksum      XOR of bytes 1..10
 *  12  0x99          end
 *
 * Drone status frame, drone to app, 7 bytes (it may come behind a header "AA x x x"):
 *   0  0x88          start
 *   1  flight state  0 landed, 1 calibrating, 2 flying
 *   2  speed level
 *   3  battery       percent
 *   4  flags         bit0 headless, bit1 app (remote) control, bit2 photo, bit3 video,
 *                    bit4 the phone takes the drone's photos and videos, bit5 battery low
 *   5  command       0 none, 1 take a photo, 2 toggle the recording
 *   6  checksum      XOR of bytes 1..5
 */
public class DroneControl {
    public static final int STATE_START = 0x66, STATUS_START = 0x68, END = 0x99, FRAME_START = 0x88;
    public static final int LANDED = 0, CALIBRATING = 1, FLYING = 2;
    public static final int COMMAND_PHOTO = 1, COMMAND_RECORD = 2;

    public interface StateListener {
        void onFlyStateChanged(DroneControl control, DroneState state);
    }

    public interface AppCommandListener {
        void onRecordCommand(byte command);

        void onPhotoCommand(byte command);
    }

    /** One status frame of the drone. */
    public static class DroneState {
        public boolean ready = false;
        public int flightState = LANDED;
        public int speed = 0;
        public int battery = 0;
        public boolean headless = false;
        public boolean remoteControl = false;
        public boolean photoOn = false;
        public boolean videoOn = false;
        public boolean frameFlag = false;
        public boolean batteryLow = false;

        public boolean isReady() { return ready; }

        /** On the ground, where calibration and stick mode changes are allowed. */
        public boolean isStarting() { return flightState == LANDED; }

        public boolean isAirborne() { return flightState == FLYING; }

        public boolean isAppControlled() { return remoteControl; }

        public boolean isFrameFlag() { return frameFlag; }

        public boolean isBatteryLow() { return batteryLow; }

        public int getColor() { return batteryLow ? Color.RED : Color.WHITE; }

        public String getStatusLabel() {
            return String.format(Locale.ENGLISH, "state %d speed %d battery %d%%", flightState, speed, battery);
        }

        public void copyFrom(DroneState s) {
            ready = s.ready;
            flightState = s.flightState;
            speed = s.speed;
            battery = s.battery;
            headless = s.headless;
            remoteControl = s.remoteControl;
            photoOn = s.photoOn;
            videoOn = s.videoOn;
            frameFlag = s.frameFlag;
            batteryLow = s.batteryLow;
        }
    }

    public final float stickMax, trimMax, trimCentre;
    public final int speedLevels;

    public float rollRange = 0.5f, pitchPercent = 0.5f, pitchValue = 0.5f, rollValue = 0.5f;
    public float centerX = 0.5f, centerY = 0.5f;
    public float aileTrim = 0.5f, elevTrim = 0.5f;
    public boolean takeOffOn, landOn, stopOn, rollOn, flipOn, handOn, gyoChkOn, ctrlOn, lockOn, photoOn, recOn,
            udrlOn, spkrOn, sendFlag, pausedFlag;
    public int altMode = 0, speedLevel = 0, mirrorV = 0, mirrorW = 0, rollState = 0;

    /** The drone's latest status. */
    public final DroneState status = new DroneState();
    public long lastPacketMs = 0;
    public StateListener stateListener = null;
    public AppCommandListener commandListener = null;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public DroneControl(float stickMax, float trimMax, float trimCentre, int speedLevels) {
        this.stickMax = stickMax;
        this.trimMax = trimMax;
        this.trimCentre = trimCentre;
        this.speedLevels = speedLevels;
    }

    public int getSpeedLevels() { return speedLevels; }

    /** The trim the drone rests at, in trim-slider steps. */
    public float getTrimValue() { return trimCentre; }

    /** True when a status frame arrived within the last ms milliseconds. */
    public boolean isWithinMillis(long ms) {
        return lastPacketMs > 0 && System.currentTimeMillis() - lastPacketMs <= ms;
    }

    public byte[] buildStatePacket() {
        return packet(STATE_START, 12);
    }

    public byte[] buildStatusPacket() {
        byte[] p = packet(STATUS_START, 13);
        p[10] = (byte) ((pausedFlag ? 1 : 0) | (sendFlag ? 2 : 0) | (mirrorV != 0 ? 4 : 0) | (mirrorW != 0 ? 8 : 0));
        return seal(p);
    }

    private byte[] packet(int start, int length) {
        byte[] p = new byte[length];
        p[0] = (byte) start;
        p[1] = axis(rollRange);
        p[2] = axis(pitchPercent);
        p[3] = axis(pitchValue + 0.5f - centerX);
        p[4] = axis(rollValue + 0.5f - centerY);
        p[5] = trim(aileTrim);
        p[6] = trim(elevTrim);
        p[7] = (byte) ((takeOffOn ? 1 : 0) | (landOn ? 2 : 0) | (stopOn ? 4 : 0) | (gyoChkOn ? 8 : 0)
                | (lockOn ? 16 : 0) | (photoOn ? 32 : 0) | (recOn ? 64 : 0) | (flipOn ? 128 : 0));
        p[8] = (byte) ((speedLevel & 3) | (handOn ? 4 : 0) | (rollOn ? 8 : 0) | (udrlOn ? 16 : 0)
                | (ctrlOn ? 32 : 0) | (spkrOn ? 64 : 0) | (altMode != 0 ? 128 : 0));
        p[9] = (byte) (rollOn ? rollState : 0);
        return seal(p);
    }

    private byte trim(float v) {
        return (byte) Math.max(0, Math.min(Math.round(trimCentre + (v - 0.5f) * trimMax), Math.round(trimMax)));
    }

    private byte axis(float v) {
        return (byte) Math.round(Math.max(0f, Math.min(1f, v)) * stickMax);
    }

    /** Fills in the checksum and the end byte. */
    private static byte[] seal(byte[] p) {
        p[p.length - 2] = xor(p, 1, p.length - 2);
        p[p.length - 1] = (byte) END;
        return p;
    }

    /** The checksum: XOR of p[from] up to p[to - 1]. */
    private static byte xor(byte[] p, int from, int to) {
        int x = 0;
        for (int i = from; i < to; i++) x ^= p[i];
        return (byte) x;
    }

    /** A drone status frame with these values, as the drone sends it. */
    public byte[] buildStatusFrame(int flightState, int battery, int speed, boolean headless, boolean remoteControl,
                                      boolean photo, boolean video) {
        byte[] f = new byte[]{(byte) FRAME_START, (byte) flightState, (byte) speed, (byte) battery,
                (byte) ((headless ? 1 : 0) | (remoteControl ? 2 : 0) | (photo ? 4 : 0) | (video ? 8 : 0)), 0, 0};
        f[6] = xor(f, 1, 6);
        return f;
    }

    /**
     * Takes a drone status frame (0x88 ..., or AA x x x 88 ...); anything else is ignored. The
     * listeners are called on the main thread.
     */
    public void onPacketReceived(byte[] data) {
        if (data == null) return;
        int o = (data.length > 4 && (data[0] & 0xFF) == 0xAA) ? 4 : 0;
        if (data.length < o + 7 || (data[o] & 0xFF) != FRAME_START) return;
        if (xor(data, o + 1, o + 6) != data[o + 6]) return;
        final DroneState s = new DroneState();
        s.ready = true;
        s.flightState = data[o + 1];
        s.speed = data[o + 2];
        s.battery = data[o + 3] & 0xFF;
        int flags = data[o + 4];
        s.headless = (flags & 1) != 0;
        s.remoteControl = (flags & 2) != 0;
        s.photoOn = (flags & 4) != 0;
        s.videoOn = (flags & 8) != 0;
        s.frameFlag = (flags & 16) != 0;
        s.batteryLow = (flags & 32) != 0;
        final byte command = data[o + 5];
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                status.copyFrom(s);
                lastPacketMs = System.currentTimeMillis();
                StateListener sl = stateListener;
                if (sl != null) sl.onFlyStateChanged(DroneControl.this, s);
                AppCommandListener cl = commandListener;
                if (cl == null) return;
                if (command == COMMAND_PHOTO) cl.onPhotoCommand(command);
                else if (command == COMMAND_RECORD) cl.onRecordCommand(command);
            }
        };
        if (ViewUtils.isMainThread()) deliver.run();
        else handler.post(deliver);
    }
}
