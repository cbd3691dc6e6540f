package androidx.recyclerview;

public final class R {
    private R() {}
    public static final class attr {
        public static final int fastScrollEnabled = 0x7f0300ca;
        public static final int fastScrollHorizontalThumbDrawable = 0x7f0300cb;
        public static final int fastScrollHorizontalTrackDrawable = 0x7f0300cc;
        public static final int fastScrollVerticalThumbDrawable = 0x7f0300cd;
        public static final int fastScrollVerticalTrackDrawable = 0x7f0300ce;
        public static final int layoutManager = 0x7f03010c;
        public static final int reverseLayout = 0x7f0301be;
        public static final int spanCount = 0x7f0301e1;
        public static final int stackFromEnd = 0x7f0301ec;
        public static final int recyclerViewStyle = 0x7f0301b7;
        private attr() {}
    }
    public static final class dimen {
        public static final int fastscroll_default_thickness = 0x7f06005a;
        public static final int fastscroll_margin = 0x7f06005b;
        public static final int fastscroll_minimum_range = 0x7f06005c;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f060066;
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f060067;
        public static final int item_touch_helper_swipe_escape_velocity = 0x7f060068;
        private dimen() {}
    }
    public static final class id {
        public static final int item_touch_helper_previous_elevation = 0x7f0800de;
        private id() {}
    }
    public static final class styleable {
        /** Attributes that can be used with a RecyclerView. */
        public static final int[] RecyclerView = {
            0x010100c4, 0x010100eb, 0x010100f1, 0x7f0300ca,
            0x7f0300cb, 0x7f0300cc, 0x7f0300cd, 0x7f0300ce,
            0x7f03010c, 0x7f0301be, 0x7f0301e1, 0x7f0301ec
        };
        /**
          <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#clipToPadding}
          attribute's value can be found in the {@link #RecyclerView} array.
        */
        public static final int RecyclerView_android_clipToPadding = 1;
        /**
          <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#descendantFocusability}
          attribute's value can be found in the {@link #RecyclerView} array.
        */
        public static final int RecyclerView_android_descendantFocusability = 2;
        /**
          <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#orientation}
          attribute's value can be found in the {@link #RecyclerView} array.
        */
        public static final int RecyclerView_android_orientation = 0;
        /**
          <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollEnabled}
          attribute's value can be found in the {@link #RecyclerView} array.
        */
        public static final int RecyclerView_fastScrollEnabled = 3;
        /**
          <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollHorizontalThumbDrawable}
          attribute's value can be found in the {@link #RecyclerView} array.
        */
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        /**
          <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollHorizontalTrackDrawable}
          attribute's value can be found in the {@link #RecyclerView} array.
        */
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        /**
          <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollVerticalThumbDrawable}
          attribute's value can be found in the {@link #RecyclerView} array.
        */
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        /**
          <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollVerticalTrackDrawable}
          attribute's value can be found in the {@link #RecyclerView} array.
        */
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        /**
          <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#layoutManager}
          attribute's value can be found in the {@link #RecyclerView} array.
        */
        public static final int RecyclerView_layoutManager = 8;
        /**
          <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#reverseLayout}
          attribute's value can be found in the {@link #RecyclerView} array.
        */
        public static final int RecyclerView_reverseLayout = 9;
        /**
          <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#spanCount}
          attribute's value can be found in the {@link #RecyclerView} array.
        */
        public static final int RecyclerView_spanCount = 10;
        /**
          <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#stackFromEnd}
          attribute's value can be found in the {@link #RecyclerView} array.
        */
        public static final int RecyclerView_stackFromEnd = 11;
        private styleable() {}
    }
}
