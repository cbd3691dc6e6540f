/*
 * Callback that reports a position as a progress value out of a maximum.
 */
package unnamed;

public interface PositionListener {
	public void onPositionChanged(int progress, int max);
}
