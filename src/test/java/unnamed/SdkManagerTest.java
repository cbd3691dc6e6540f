/*
 * Tests SdkManager against DroneStandIn: connection and loss, the SD card list and downloads,
 * video frames and card info, the control frame format, a client's failed reconnects, a stream
 * reply that starts no player, and refusing a second download. Each test starts a drone with a
 * fresh card and waits for the connection. After the test, SdkManager is paused and stopped and
 * the drone is stopped. The singletons carry over between tests, so this setup and teardown is
 * what keeps each test apart.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Drone.JPEG;
import static testutil.Drone.PHOTO;
import static testutil.Drone.PREVIEW;
import static testutil.Drone.VIDEO;

import android.content.Context;
import android.os.Looper;

import com.briviLio.lxAVPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.DroneStandIn;
import testutil.Drone;

/**
 * The device layer against the drone stand-in on this machine (mdrone.drone.host, see pom.xml),
 * driven through SdkManager as the app drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final SdkManager sdk = SdkManager.getInstance();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks arrive on other threads while the test reads the list, so a copy-on-write list is
     * used.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private DroneStandIn drone;

    @Before
    public void connect() throws Exception {
        drone = Drone.start(tmp.newFolder("sd"));
        Drone.writeCard(drone);
        sdk.init(app);
        // The listener is set between init and start, so the first onSdkChanged is recorded.
        // Drone.connect has no place to do this.
        sdk.stateListener = new SdkManager.PlayerListener() {
            @Override public void onStateChange(BaseCamera camera, BaseCamera.ProgressState state) { events.add(state); }
            @Override public void onStatus(BaseCamera camera, lxAVPlayer.Ste ste) { }
            @Override public void onSdkChanged(SdkManager.SdkType type) { events.add(type); }
        };
        sdk.start();
        await(() -> sdk.isOpen() && MjxController.getInstance().isPollDone());
    }

    @After
    public void disconnect() {
        Drone.disconnect(drone);
    }

    @Test
    public void connectsAsMjxAndReportsTheDroneGoing() throws Exception {
        await(() -> events.contains(BaseCamera.ProgressState.Ed));
        // The SDK type is reported before any state change, so it is the first event.
        assertEquals(SdkManager.SdkType.Mjx, events.get(0));
        assertEquals(SdkManager.SdkType.Mjx, SdkManager.getSdkType(app));
        assertEquals(0, MjxController.getInstance().getPendingFlags());

        // Losing the drone leads SdkManager to report Dis and close.
        drone.stop();
        await(() -> events.contains(BaseCamera.ProgressState.Dis));
        assertFalse(sdk.isOpen());
    }

    @Test
    public void sdCardListAndDownloads() throws Exception {
        final List<List<StorageVolume>> lists = new CopyOnWriteArrayList<>();
        sdk.frameListListener = (camera, volumes) -> lists.add(volumes);
        // With mode 0 set before the list request, the photo is downloaded whole once it is
        // listed.
        sdk.setDownloadMode(0);
        assertTrue(sdk.requestSdFiles(3) > 0);
        await(() -> !lists.isEmpty());
        StorageVolume sd = lists.get(0).get(0);
        assertEquals("SD Card", sd.getTitle());
        // The video is expected first and the photo second.
        assertEquals(VIDEO, sd.getItems().get(0).fileName);
        assertEquals(PHOTO, sd.getItems().get(1).fileName);

        File dir = new File(FileUtils.getFolderPath(app, "MDrone SD"));
        await(() -> new File(dir, PHOTO).exists());
        assertArrayEquals(JPEG, Files.readAllBytes(new File(dir, PHOTO).toPath()));
        // With mode 1 the video is not downloaded. Only its preview is fetched, into a ".pic"
        // file.
        sdk.setDownloadMode(1);
        await(() -> new File(dir, VIDEO + ".pic").exists());
        // PREVIEW is the first 6 of the video's 13 bytes.
        assertArrayEquals(PREVIEW, Files.readAllBytes(new File(dir, VIDEO + ".pic").toPath()));
        assertFalse(new File(dir, VIDEO).exists());
    }

    /** Starts the video as the flight screen does; the list collects the frames that reach the app. */
    private List<SdkManager.FrameInfo> startVideo() throws Exception {
        final List<SdkManager.FrameInfo> frames = new CopyOnWriteArrayList<>();
        // The callback is set before onCreateView and startStream, so the first frame is not
        // missed.
        sdk.eventCallback = new SdkManager.EventCallback() {
            @Override public void onFrame(BaseCamera camera, SdkManager.FrameInfo frame) { frames.add(frame); }
            @Override public void onEvent(int i, MessageSource.EventInfo info) { }
        };
        sdk.onCreateView(app, null);
        sdk.startStream();
        await(() -> !frames.isEmpty());
        return frames;
    }

    @Test
    public void videoFramesAndTailInfo() throws Exception {
        List<SdkManager.FrameInfo> frames = startVideo();
        SdkManager.FrameInfo frame = frames.get(0);
        assertEquals(1, frame.codecType);
        assertEquals(DroneStandIn.WIDTH, frame.width);
        assertEquals(DroneStandIn.HEIGHT, frame.height);
        // The second byte is 0xD8, the same second byte as JPEG and PREVIEW.
        assertEquals((byte) 0xD8, frame.data[1]);
        // The same info object is read again inside await, so the test relies on it being updated
        // in place. sdRecTms is -1 before recording and 1 once recording starts.
        BaseCamera.SdCardInfo info = sdk.getSdCardInfo();
        assertTrue(info.valid && info.IsOnline);
        assertEquals(-1, info.sdRecTms);

        assertTrue(sdk.setSdRecording(true) > 0);
        await(() -> info.sdRecTms == 1);
        assertEquals(1, sdk.getSdState());
    }

    @Test
    public void videoFramesFlowAgainAfterPauseAndResume() throws Exception {
        List<SdkManager.FrameInfo> frames = startVideo();
        sdk.onPause(app);
        // The sleep and idle let the pause take effect. The list is then cleared, so only frames
        // that arrive after resume count.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        frames.clear();
        sdk.onResume(app);
        await(() -> !frames.isEmpty());
    }

    @Test
    public void reopenedClientReportsItsFailedConnect() throws Exception {
        final List<Integer> states = new CopyOnWriteArrayList<>();
        TcpSocketClient client = new TcpSocketClient();
        TcpSocketClient.RecvCallback callback = new TcpSocketClient.RecvCallback() {
            @Override public void onClientStatus(TcpSocketClient c, int state) { states.add(state); }
            @Override public void onCmdData(TcpSocketClient c, byte[] pkt, int szPkt) { }
        };
        // With the drone stopped, every connect to CMD_PORT fails.
        drone.stop();
        // Each open reports one status of -1. The client is closed before it is opened again, and
        // the second open must report again.
        client.open(MjxController.DEVICE_IP, DroneStandIn.CMD_PORT, 500, callback);
        await(() -> states.size() == 1);
        client.close();
        client.open(MjxController.DEVICE_IP, DroneStandIn.CMD_PORT, 500, callback);
        await(() -> states.size() == 2);
        client.close();
        assertEquals(Arrays.asList(-1, -1), states);
    }

    @Test
    public void controlFrameReachesTheDrone() throws Exception {
        byte[] payload = {1, 2, 3, 4, 5, 6, 7, 8};
        // 20 is the frame length: a 12-byte header plus the 8-byte payload.
        assertEquals(20, sdk.writeBytes(payload));
        await(() -> drone.controlFrameCount() == 1);
        byte[] first = drone.lastControlFrame();
        sdk.writeBytes(payload);
        await(() -> drone.controlFrameCount() == 2);
        byte[] f = drone.lastControlFrame();

        // The first seven bytes are fixed, and byte 4 holds the frame length of 20.
        assertArrayEquals(new byte[]{0x5B, 0x52, 0x74, 0x3E, 20, 0, 1}, Arrays.copyOf(f, 7));
        // Byte 7 goes up by one for each frame, wrapping at 256 through the byte cast.
        assertEquals((byte) (first[7] + 1), f[7]);
        assertArrayEquals(new byte[]{(byte) 224, 0}, Arrays.copyOfRange(f, 8, 10));
        int sum = 0;
        for (int i = 0; i < f.length; i++) if (i != 10) sum += f[i] & 0xFF;
        while ((sum >> 8) != 0) sum = (sum & 0xFF) + (sum >> 8);
        // Byte 10 is the low byte of the folded sum inverted. For 0x46 that is 0xB9.
        assertEquals(~sum & 0xFF, f[10] & 0xFF);
        // The payload starts at byte 12. Byte 11 is not checked.
        assertArrayEquals(payload, Arrays.copyOfRange(f, 12, 20));
    }

    @Test
    public void streamReplyWithoutSpecialvalStartsNoPlayer() throws Exception {
        // The drone's stream reply then has no specialval.
        drone.setSpecialVal(null);
        sdk.startStream();
        await(() -> MjxController.getInstance().getRtspName() != null);
        // A non-null RTSP name shows the reply arrived. The 300 ms wait and the idle give any
        // player start time to happen before the state is checked.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lxAVPlayer.Ste.Nil, SdCardDevice.getInstance().avPlayer.PlayState());
    }

    @Test
    public void secondDownloadWhileOneRunsIsRefused() throws Exception {
        sdk.setDownloadMode(-1);
        // Transfers are held, so the first download never completes.
        drone.setHoldTransfers(true);
        MjxController mjx = MjxController.getInstance();
        String target = tmp.newFile().getPath();
        assertTrue(mjx.startDownload(PHOTO, 2, 0, target) > 0);
        // All 7 photo bytes are in the ".part" file, yet the download is still running.
        await(() -> new File(target + ".part").length() == JPEG.length);
        // A second download while one is running returns -3.
        assertEquals(-3, mjx.startDownload(VIDEO, 4, 0, target));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
