/*
 * Helpers that start a DroneStandIn on the address the app connects to, put a photo and a video on
 * its card, and connect and disconnect SdkManager the way the app does. SdkManager and
 * MjxController are singletons, so each start resets the SDK type for the next connect.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;
import static testutil.Ui.await;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.DroneStandIn;
import unnamed.MjxController;
import unnamed.SdkManager;

/** The drone stand-in on this machine (mdrone.drone.host, see pom.xml) and the app's connection to it. */
public class Drone {
    /**
     * These are the card's file names. The tests compare the listed and downloaded files against
     * them.
     */
    public static final String PHOTO = "20240101123456000.jpg", VIDEO = "20240101123500000.mp4";
    /** The photo on the card; the video is its preview followed by the photo. */
    public static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    public static final byte[] PREVIEW = {(byte) 0xFF, (byte) 0xD8, 4, 5, (byte) 0xFF, (byte) 0xD9};

    private static final Context app = RuntimeEnvironment.getApplication();

    /** A started drone whose card is sdDir; SdkManager has not picked a type yet. */
    public static DroneStandIn start(File sdDir) throws IOException {
        // The drone listens on MjxController.DEVICE_IP, the address the app's controller connects
        // to.
        DroneStandIn drone = new DroneStandIn(MjxController.DEVICE_IP, sdDir);
        drone.start();
        // SdkManager is a singleton that lives across tests, so the type is cleared and the next
        // connect has to find it again.
        SdkManager.getInstance().sdkType = SdkManager.SdkType.Null;
        return drone;
    }

    /** Puts PHOTO and VIDEO on the drone's card. */
    public static void writeCard(DroneStandIn drone) throws IOException {
        // The video is PREVIEW (6 bytes) followed by JPEG (7 bytes), 13 bytes in all. A fetch of
        // only its preview should return just the first 6.
        byte[] video = new byte[PREVIEW.length + JPEG.length];
        System.arraycopy(PREVIEW, 0, video, 0, PREVIEW.length);
        System.arraycopy(JPEG, 0, video, PREVIEW.length, JPEG.length);
        Files.write(new File(drone.getSdDir(), PHOTO).toPath(), JPEG);
        Files.write(new File(drone.getSdDir(), VIDEO).toPath(), video);
    }

    /** Sets SdkManager up and starts it as the app does, until the drone has answered its queries. */
    public static void connect() throws Exception {
        SdkManager sdk = SdkManager.getInstance();
        sdk.init(app);
        sdk.start();
        // Returns once the socket is open and MjxController has finished polling the drone.
        await(() -> sdk.isOpen() && MjxController.getInstance().isPollDone());
    }

    /** Pauses and disconnects SdkManager as the home screen does on leaving, then stops the drone. */
    public static void disconnect(DroneStandIn drone) {
        try {
            SdkManager sdk = SdkManager.getInstance();
            sdk.onPause(app);
            sdk.stop();
            // Runs the work that pausing and stopping posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The drone is stopped even if pausing or stopping SdkManager throws.
            drone.stop();
        }
    }
}
