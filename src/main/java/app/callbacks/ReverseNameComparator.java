/*
 * Orders DriveInfo objects by start time with the latest first, by comparing the right argument's
 * start time against the left's.
 */
package app.callbacks;

import app.core.DriveInfo;

import java.util.Comparator;

public final class ReverseNameComparator implements Comparator
{
    @Override
    public int compare(final Object lhs, final Object rhs) {
        return ((DriveInfo)rhs).getStartTime().compareTo(((DriveInfo)lhs).getStartTime());
    }
}
