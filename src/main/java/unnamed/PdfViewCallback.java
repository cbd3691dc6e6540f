package unnamed;

import android.graphics.Canvas;

public interface PdfViewCallback {
	/**
	 * Draws over the page pageNumber, which the view shows at the given offsets.
	 */
	public void onLayerDrawn(Canvas canvas, float currentXOffset, float currentYOffset, int pageNumber);
}
