/*
 * A bare holder of one native handle, which starts at zero.
 */
package com.briviLio.lxFilter;

/**
 * Base of the render filters: holds the native filter context that lxEglView.addFilter/delFilter
 * hand to the view's native code.
 */
public class lxFilter {
    public long lxCntx = 0;
}
