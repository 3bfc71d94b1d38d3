package androidx.lifecycle.runtime;

/**
 * Resource ID constants for this package; the values must match the app's generated resource
 * table.
 */
public final class R
{
    public static final class id
    {
        public static final int view_tree_lifecycle_owner = 2131296765;
    }
}
