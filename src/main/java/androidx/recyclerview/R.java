package androidx.recyclerview;

public final class R
{
    /**
     * Attribute ID for the default style applied to a recycler view.
     */
    public static final class attr
    {
        public static final int recyclerViewStyle = 2130969313;
    }

    public static final class styleable
    {
        /**
         * Attribute IDs in the order the index constants below expect. Reordering this array shifts
         * the meaning of every index.
         */
        public static final int[] RecyclerView = {
                16842948, 16842987, 16842993, 2130968939, 2130968940, 2130968941, 2130968942, 2130968943,
                2130969066, 2130969318, 2130969360, 2130969371
        };
        /**
         * Each index is a position in the array above. For example, layoutManager is 8, so it reads
         * the ninth entry.
         */
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;
    }
}
