package unnamed;

import android.view.MotionEvent;

/**
 * This interface can be implemented by classes that handle touch events.
 */

public interface TouchHandler {

	/**
	 * Determines if the view accept touch events.
	 */
	public boolean isTouchEnabled();
	
	/**
	 * Called after the user has touched the view.
	 */
	public boolean onTouchEvent(MotionEvent event);
	
	/**
	 * Sets the view's touch mode. When enabled, the view accepts touch events.
	 */
	public void setTouchEnabled(boolean enabled);
	
}
