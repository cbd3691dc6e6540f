/*
 * Robolectric shadow for android.widget.Filter that runs the platform's own filter(): the filtering
 * on the Filter's worker thread and the results on the looper of the thread that made the Filter,
 * as on a device. Robolectric's built-in shadow filters synchronously on the calling thread, so a
 * filter started from a device thread (the album's SD list) would publish there.
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Filter.class)
public class ShadowDeviceFilter {
    @RealObject private Filter real;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        reflector(FilterReflector.class, real).filter(constraint, listener);
    }

    @ForType(Filter.class)
    interface FilterReflector {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }
}
