package app.model.trip;

import au.com.telvito.presentation.activities.ActivityDriveDetails;

import choice.SelectOption;

import geometry.Contour;
import geometry.CornerPoint;

import java.util.Comparator;

import org.opencv.imgproc.Imgproc;

/**
 * Compares by the key that sortType selects; passing elements of another type than the chosen key
 * expects throws ClassCastException.
 */
public final class SortComparator implements Comparator {

    public final int __sortType;

    public SortComparator(int sortType) {
        __sortType = sortType;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (__sortType) {
            case 0:
                AdditionalDriveInfo info1 = (AdditionalDriveInfo) o1;
                AdditionalDriveInfo info2 = (AdditionalDriveInfo) o2;
                // A missing order is stored as -1, so it sorts ahead of every non-negative order.
                return info1.order - info2.order;
            case 1:
                SelectOption option1 = (SelectOption) o1;
                SelectOption option2 = (SelectOption) o2;
                return option1.order - option2.order;
            case 2:
                DriveInfoField field1 = (DriveInfoField) o1;
                DriveInfoField field2 = (DriveInfoField) o2;

                int defaultOrder = ActivityDriveDetails.DEFAULT_TAB;

                // Prefers value's fieldOrder, then value2's; a field with neither sorts as -1.
                int order1 = field1.value != null ? field1.value.fieldOrder : (field1.value2 != null ? field1.value2.fieldOrder : -1);
                int order2 = field2.value != null ? field2.value.fieldOrder : (field2.value2 != null ? field2.value2.fieldOrder : -1);

                return order1 - order2;
            case 3:
                CornerPoint cp1 = (CornerPoint) o1;
                CornerPoint cp2 = (CornerPoint) o2;

                // Ranks corner points by x+y, e.g. (1,2) with sum 3 comes before (0,5) with sum 5.
                return Double.compare(cp1.y + cp1.x, cp2.y + cp2.x);
            // Any sortType not listed is treated as a contour, sorted by Imgproc.e value, largest
            // first.
            default:
                Contour contour1 = (Contour) o1;
                Contour contour2 = (Contour) o2;

                // descending order
                return Double.compare(Imgproc.e(contour2), Imgproc.e(contour1));
        }
    }
}
