/*
 * Shows booking records in a list with an optional trailing load-more row. getItemViewType gives 1
 * for a BookingDrive and 2 for anything else, which is the extra position past items when
 * showLoadMore is set. getView inflates the matching layout only when no recycled view is
 * supplied, then fills booking rows with date labels, integration name, customer, vehicle, start
 * and end times, and the two status titles. The public items list and showLoadMore flag are read
 * on every call.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import au.com.telvito.R;

import app.core.BookingDrive;
import app.core.DriveInfo;
import app.util.AppUtils;
import app.util.DateFormats;

import applock.ScanCropClickListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class BookingListAdapter extends BaseAdapter {
    /**
     * Index order gives the type numbers checked in getView.
     */
    private final static int[] VIEW_TYPES = new int[]{R.layout.list_header, R.layout.external_booking_list_item, R.layout.external_booking_list_load_more};

    public final Context context;

    public final LayoutInflater inflater;
    /**
     * Attached to the load-more row only when that row is inflated.
     */
    public final View.OnClickListener loadMoreListener;

    public List<BookingDrive> items = new ArrayList<>();

    public boolean showLoadMore = false;

    public BookingListAdapter(Context context, ScanCropClickListener loadMoreListener) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public long getItemId(int position) {
        Object item = getItem(position);

        // Returns the drive id when the item is a DriveInfo and -1 otherwise, including at the
        // load-more position where getItem gives null.
        if (item instanceof DriveInfo) {
            return ((DriveInfo) item).idDrive;
        }

        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES.length;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);

        return (item instanceof BookingDrive) ? 1 : 2;
    }

    @Override
    public int getCount() {
        return items.size() + ((showLoadMore) ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past items.size() return null, which getItemViewType maps to the
        // load-more type.
        return (position < items.size()) ? items.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            int viewType = getItemViewType(position);

            switch (viewType) {
                case 0: {
                    v = inflater.inflate(R.layout.list_header, parent, false);
                }
                break;

                case 1: {
                    v = inflater.inflate(R.layout.external_booking_list_item, parent, false);
                }
                break;

                case 2: {
                    v = inflater.inflate(R.layout.external_booking_list_load_more, parent, false);

                    if (loadMoreListener != null) {
                        v.setOnClickListener(loadMoreListener);
                    }
                }
                break;
            }
        }

        // Binding touches only booking rows; the load-more row has no data to fill.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case 1: {
                BookingDrive item = (BookingDrive) getItem(position);

                // driveType 1 labels the two dates as start and finish, and any other type labels
                // them as pickup and return.
                if (item.driveType == 1) {
                    AppUtils.setViewText(v, R.id.external_booking_item_start_date_label, context.getString(R.string.external_booking_start_date));
                    AppUtils.setViewText(v, R.id.external_booking_item_finish_date_label, context.getString(R.string.external_booking_finish_date));
                } else {
                    AppUtils.setViewText(v, R.id.external_booking_item_start_date_label, context.getString(R.string.external_booking_pickup_date));
                    AppUtils.setViewText(v, R.id.external_booking_item_finish_date_label, context.getString(R.string.external_booking_return_date));
                }

                AppUtils.setViewText(v, R.id.external_booking_item_integration_name, item.integrationName);

                // When both names are empty the row shows N/A. Otherwise the two are joined with a
                // single space, so a first name alone is followed by a trailing space.
                if (item.customerLastName.isEmpty() && item.customerFirstName.isEmpty()) {
                    AppUtils.setViewText(v, R.id.external_booking_item_customer, "N/A");
                } else {
                    AppUtils.setViewText(v, R.id.external_booking_item_customer, item.customerFirstName + " " + item.customerLastName);
                }

                AppUtils.setViewText(v, R.id.external_booking_item_vehicle, item.describeVehicle(true));
                // Both times arrive as strings, are parsed into dates, and are then shown with the
                // shared date-time format.
                Date startDate = AppUtils.parseDateTime(item.startTime);
                DateFormat format = DateFormats.dateTimeFormat;
                AppUtils.setViewText(v, R.id.external_booking_item_start_date, AppUtils.formatDateWith(startDate, format));
                AppUtils.setViewText(v, R.id.external_booking_item_finish_date, AppUtils.formatDateWith(AppUtils.parseDateTime(item.endTime), format));
                AppUtils.setViewText(v, R.id.external_booking_item_request_status, item.statusTitle);
                AppUtils.setViewText(v, R.id.external_booking_item_booking_status, item.bookingStatusTitle);
            }
            break;
        }

        return v;
    }
}
