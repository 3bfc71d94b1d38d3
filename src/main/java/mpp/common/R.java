package mpp.common;

public final class R
{
    /**
     * View ID constants for the busy indicator and the toggle and rocker buttons.
     */
    public static final class id
    {
        public static final int busy = 2131296365;
        public static final int rockerButton = 2131296626;
        public static final int rockerOffButton = 2131296627;
        public static final int rockerOnButton = 2131296628;
        public static final int toggleButton = 2131296737;
    }
}
