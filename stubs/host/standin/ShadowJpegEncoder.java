/*
 * Stand-in for the device's hardware video encoder, which this host lacks: a Robolectric shadow of
 * android.media.MediaCodec on top of Robolectric's own ShadowMediaCodec, adding what a recorder that feeds the
 * encoder through a Surface calls (EventSource, which lxEglView.startARecord builds): createInputSurface() and
 * signalEndOfInputStream(). Each frame drawn into the input surface and posted is encoded as one JPEG and becomes
 * one output sample, so a recording is JPEG frames in a row, as the drone stand-in's are; Robolectric's MediaMuxer
 * shadow writes the samples to the file. After signalEndOfInputStream() the output ends with END_OF_STREAM.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;

@Implements(MediaCodec.class)
public class ShadowJpegEncoder extends ShadowMediaCodec {
    /** Room for one frame's JPEG in each of the codec's buffers. */
    private static final int BUFFER_SIZE = 4 << 20;
    @RealObject private MediaCodec codec;
    private long startNs;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        // The codec copies each input buffer to its output unchanged, unlike a real MediaCodec
        // encoder, which compresses raw frames.
        if (encoder) addEncoder(name, new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in)));
        super.__constructor__(name, nameIsType, encoder);
    }

    /** A surface of the configured size whose posted frames are encoded. */
    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = getInputFormat();
        Bitmap bitmap = Bitmap.createBitmap(format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888);
        startNs = System.nanoTime();
        return new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(bitmap);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
                queue(jpeg.toByteArray(), 0);
            }
        };
    }

    @Implementation
    protected void signalEndOfInputStream() {
        // The end of input goes through an ordinary input buffer flagged END_OF_STREAM, unlike
        // MediaCodec, where a surface-fed codec takes no input buffers.
        queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** Hands data to the codec as one input buffer; a frame with no free buffer is dropped, as a busy encoder does. */
    private void queue(byte[] data, int flags) {
        int index = codec.dequeueInputBuffer(100000);
        if (index < 0) return;
        codec.getInputBuffer(index).put(data);
        codec.queueInputBuffer(index, 0, data.length, (System.nanoTime() - startNs) / 1000, flags);
    }
}
