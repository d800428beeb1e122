// Stand-in for the support library's ArraySet (not served by any registry we reach): a plain set.
package android.support.v4.util;

/**
 * A HashSet here; the library's is array-backed.
 */
public final class ArraySet<E> extends java.util.HashSet<E> {
}
