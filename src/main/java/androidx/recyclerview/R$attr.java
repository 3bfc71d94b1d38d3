package androidx.recyclerview;

/**
 * Attribute ID for the default style applied to a recycler view.
 */
public final class R$attr
{
    public static final int recyclerViewStyle = 2130969313;
}
