/*
 * Orders three model types ascending by their order number, the mode being fixed at construction:
 * 0 for AdditionalDriveInfo, 1 for SelectOption, and any other value for DriveInfoField. Objects
 * of a type other than the one the mode expects cause a ClassCastException.
 */
package app.model.trip;

import au.com.telvito.presentation.activities.ActivityDriveDetails;

import app.model.options.SelectOption;

import java.util.Comparator;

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
                return info1.order - info2.order;
            case 1:
                SelectOption option1 = (SelectOption) o1;
                SelectOption option2 = (SelectOption) o2;
                return option1.order - option2.order;
            default:
                DriveInfoField field1 = (DriveInfoField) o1;
                DriveInfoField field2 = (DriveInfoField) o2;

                int defaultOrder = ActivityDriveDetails.DEFAULT_TAB;

                // A field's order comes from value, else from value2, else -1; for example, value
                // null and value2.fieldOrder 3 give 3.
                int order1 = field1.value != null ? field1.value.fieldOrder : (field1.value2 != null ? field1.value2.fieldOrder : -1);
                int order2 = field2.value != null ? field2.value.fieldOrder : (field2.value2 != null ? field2.value2.fieldOrder : -1);

                return order1 - order2;
        }
    }
}
