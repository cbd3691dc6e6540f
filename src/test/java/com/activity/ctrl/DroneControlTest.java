/*
 * Checks DroneControl's byte protocol without any activity. One test fills the control fields and
 * compares the state and status packets byte by byte. The other feeds a status frame into
 * onPacketReceived and checks the parsed status and the listener calls. Both compute the expected
 * checksums with xor, so a change to a checksum range shows up here.
 */
package com.activity.ctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import unnamed.DroneControl;

@RunWith(RobolectricTestRunner.class)
public class DroneControlTest {
    /**
     * XORs p[from..to] inclusive. The cast back to byte keeps the value in -128..127, so it equals
     * the packet's checksum byte when both are widened to int by assertEquals.
     */
    private static int xor(byte[] p, int from, int to) {
        int x = 0;
        for (int i = from; i <= to; i++) x ^= p[i];
        return (byte) x;
    }

    @Test
    public void packetsCarrySticksTrimsAndFlags() {
        DroneControl c = new DroneControl(255f, 63f, 32f, 2);
        c.rollRange = 1f;
        c.pitchPercent = 0f;
        c.pitchValue = 1.26f;
        c.rollValue = 0.5f;
        c.aileTrim = 0.5f;
        c.elevTrim = 1f;
        c.takeOffOn = c.lockOn = c.handOn = c.rollOn = true;
        c.speedLevel = 1;
        c.rollState = -2;
        byte[] p = c.buildStatePacket();
        // Bytes 0..9 are pinned exactly, byte 10 must be the XOR of bytes 1 through 9, and byte 11
        // must be 0x99, twelve bytes in all.
        assertArrayEquals(new byte[]{0x66, (byte) 255, 0, (byte) 255, (byte) 128, 32, 63, 0x11, 0x0D, -2},
                java.util.Arrays.copyOf(p, 10));
        assertEquals(12, p.length);
        assertEquals(xor(p, 1, 9), p[10]);
        assertEquals((byte) 0x99, p[11]);

        // The status packet is thirteen bytes starting with 0x68. With rollOn cleared and
        // pausedFlag set, bytes 9 and 10 read 0 and 1, and byte 11 is the XOR of bytes 1 through
        // 10.
        c.pausedFlag = true;
        c.rollOn = false;
        byte[] s = c.buildStatusPacket();
        assertEquals(13, s.length);
        assertEquals(0x68, s[0]);
        assertEquals(0, s[9]);
        assertEquals(1, s[10]);
        assertEquals(xor(s, 1, 10), s[11]);
    }

    @Test
    public void statusFramesFillTheStateAndCallTheListeners() {
        DroneControl c = new DroneControl(255f, 63f, 32f, 2);
        final List<String> calls = new ArrayList<>();
        c.stateListener = (control, state) -> calls.add("state " + state.flightState);
        c.commandListener = new DroneControl.AppCommandListener() {
            @Override public void onRecordCommand(byte command) { calls.add("record"); }
            @Override public void onPhotoCommand(byte command) { calls.add("photo"); }
        };
        // No frame has arrived yet, so the two-second freshness check fails.
        assertFalse(c.isWithinMillis(2000));
        byte[] f = {(byte) 0xAA, 0, 0, 0, (byte) 0x88, 2, 1, 15, 0x23, 1, 0};
        // The checksum covers bytes 5 through 9: 2 ^ 1 ^ 15 ^ 0x23 ^ 1 = 0x2E.
        f[10] = (byte) (f[5] ^ f[6] ^ f[7] ^ f[8] ^ f[9]);
        c.onPacketReceived(f);
        // The state listener must be called before the photo command, and each exactly once.
        assertEquals("[state 2, photo]", calls.toString());
        assertTrue(c.status.isAirborne() && c.status.isAppControlled() && c.status.headless && c.status.isBatteryLow());
        assertEquals(1, c.status.speed);
        assertEquals(Color.RED, c.status.getColor());
        assertTrue(c.isWithinMillis(2000));

        // A frame with a wrong checksum and a three-byte frame must both be dropped without
        // another listener call.
        f[10]++;
        c.onPacketReceived(f);
        c.onPacketReceived(new byte[]{(byte) 0x88, 0, 0});
        assertEquals(2, calls.size());
    }
}
