package unnamed;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * An image in place of text, as tall as the text's line.
 */
public class GestureSpan extends ImageSpan {
    public GestureSpan(Context context, int drawableRes) {
        super(context.getResources().getDrawable(drawableRes, context.getTheme()), ALIGN_BOTTOM);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        int h = Math.round(paint.getFontSpacing());
        int w = d.getIntrinsicHeight() > 0 ? h * d.getIntrinsicWidth() / d.getIntrinsicHeight() : h;
        d.setBounds(0, 0, w, h);
        return super.getSize(paint, text, start, end, fm);
    }
}
