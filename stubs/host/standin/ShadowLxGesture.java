package standin;

import com.ixviVan.lxGesture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native libraries "lxGesture" and "opencv_java4" (the hand-gesture detector), as a
 * Robolectric shadow of com.ixviVan.lxGesture's natives: it creates a handle and detects no hand.
 */
@Implements(lxGesture.class)
public class ShadowLxGesture {
    @Implementation
    protected long ntvCreate(String pNetModel, String pNetParam, String rNetModel, String rNetParam, String token) {
        return 1;
    }

    @Implementation
    protected List<lxGesture.lxBox> ntvDetectYuv420P(long cntx, byte[] img, int w, int h) {
        return new ArrayList<>();
    }

    @Implementation
    protected List<lxGesture.lxBox> ntvDetectRgba(long cntx, int[] img, int w, int h) {
        return new ArrayList<>();
    }

    @Implementation
    protected List<lxGesture.lxBox> ntvDetectBgra(long cntx, int[] img, int w, int h) {
        return new ArrayList<>();
    }
}
