/*
 * Compares by mode: 0 orders files oldest first by last-modified time, and any other mode orders
 * map entries by their Integer value, ascending.
 */
package app.delivery;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                return Long.compare(((File) first).lastModified(), ((File) second).lastModified());
            default:
                // Both values must be non-null Integers; a null on either side throws
                // NullPointerException.
                return ((Integer) ((Map.Entry) first).getValue()).compareTo((Integer) ((Map.Entry) second).getValue());
        }
    }
}
