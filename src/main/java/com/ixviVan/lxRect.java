/*
 * A rectangle given by its top-left x, y, a width and a height. lxDrawView reads these fields as
 * fractions of its size.
 */
package com.ixviVan;

import androidx.annotation.NonNull;

import java.util.Locale;

public class lxRect {
    public float x, y, w, h;

    public lxRect(float x, float y, float w, float h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Returns a new scaled rectangle, e.g. (0.1, 0.2, 0.5, 0.3).scl(200, 100) gives (20, 20, 100,
     * 30).
     */
    public lxRect scl(float sclx, float scly) {
        return new lxRect(
                this.x * sclx,
                this.y * scly,
                this.w * sclx,
                this.h * scly);
    }

    @NonNull
    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "[%4.1f, %4.1f, %4.1f, %4.1f]", x, y, w, h);
    }
}
