/*
 * Stand-in for the native player library lgAVPlayer (with lxffmpeg), which is not here: a Robolectric shadow
 * of com.briviLio.lgAVPlayer's natives for a player that never opens anything. Starting fails, and its state
 * stays 0 (Nil).
 */
package standin;

import com.briviLio.lgAVPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = lgAVPlayer.class, isInAndroidSdk = false)
public class ShadowLgAVPlayer {
    @Implementation
    protected int ntvStartPlay(long h, boolean block, int channel, int code, String path) {
        return -1;
    }
}
