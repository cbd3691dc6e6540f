/*
 * Receives a view together with its horizontal and vertical drag offsets.
 */
package unnamed;

import android.view.View;

public interface DragCallback {
    void onDrag(View view, float dx, float dy);
}
