package standin;

import com.ixviVan.lgPro;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library "lgPro", the Lgc drone's SDK, which holds that drone's whole
 * network protocol and is not here. As a Robolectric shadow of com.ixviVan.lgPro's natives it
 * never connects: the state stays eCntSteCntDis, a connect or a recording fails, and no callback
 * is ever made. The other natives keep Robolectric's defaults (0, false, null).
 */
@Implements(lgPro.class)
public class ShadowLgPro {
    @Implementation
    protected int ntvCntState(long cntx) {
        return lgPro.eCntSteCntDis;
    }

    @Implementation
    protected int ntvConnectInt(long cntx, int device) {
        return -1;
    }

    @Implementation
    protected int ntvReConnect(long cntx) {
        return -1;
    }

    /** Nothing streams, so a recording cannot start (RecState and RecTimes stay 0). */
    @Implementation
    protected int ntvRecStart(long cntx, boolean isSt, String path) {
        return -1;
    }

    @Implementation
    protected static long SystemTimeMs() {
        return System.currentTimeMillis();
    }
}
