/*
 * Fixed tuning values; FRAME_RATE is the default frame rate of BaseCamera.FrameQueue, and
 * MIN_QUEUE is the minimum queue size below which it paces output.
 */
package unnamed;

public interface CameraConstants {
    boolean DEFAULT_ENABLED = false;
    float MAX_RANGE = 200f;
    int RETRY_COUNT = 3;
    float SMOOTHING = 0.2f;
    /**
     * 2 shifted left by 7 is 256.
     */
    float SCALE = (float)(2 << 7);
    int FRAME_RATE = 20;
    int MIN_QUEUE = 7;

    interface ExposureLimits {
        float MAX_EXPOSURE = 10f;
        float MIN_EXPOSURE = 1f;
        int MAX_ISO = 250;
        int MIN_ISO = 50;
    }

    interface ZoomLimits {
        int MAX_LEVEL = 4;
        /**
         * 7 squared, i.e. 49.
         */
        int MAX_ZOOM = (int) Math.pow(7, 2);
    }
}
