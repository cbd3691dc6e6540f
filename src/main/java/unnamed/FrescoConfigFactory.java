package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.decoder.DecodeException;
import com.facebook.imagepipeline.decoder.ImageDecoder;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.QualityInfo;

/**
 * The app's image pipeline: Java memory chunks, the Java transcoder and the platform's
 * BitmapFactory as decoder, so no native library of the pipeline is needed.
 */
public class FrescoConfigFactory {
    public static ImagePipelineConfig create(Context context) {
        ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(context)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .setImageDecoder(new ImageDecoder() {
                    @Override
                    public CloseableImage decode(EncodedImage image, int length, QualityInfo qualityInfo, ImageDecodeOptions options) {
                        Bitmap bitmap = BitmapFactory.decodeStream(image.getInputStream());
                        if (bitmap == null) {
                            throw new DecodeException("not an image", image);
                        }
                        return new CloseableStaticBitmap(bitmap, SimpleBitmapReleaser.getInstance(), qualityInfo, image.getRotationAngle());
                    }
                });
        builder.experiment().setNativeCodeDisabled(true);
        return builder.build();
    }
}
