/*
 * Feeds a list with a mixed sequence of date headers and drive records, plus an optional trailing
 * load-more row. getItemViewType sorts each position into header (0), drive (1) or load-more (2).
 * getView inflates the layout for that type only when no recycled view is passed in, then binds
 * the item into it. Rows are recycled, so every drive binding first resets labels, arrows and
 * visibility and then applies the choices for that record. The items list and the showLoadMore
 * flag are public and are read on every call, so callers edit them directly.
 */
package app.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityFeed.ActivityFeedClickListener;
import au.com.telvito.presentation.widgets.ViewActivityFeed;

import app.core.DriveInfo;
import app.core.UserProfile;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public final class ActivityFeedAdapter extends BaseAdapter {
    public LayoutInflater inflater;
    /**
     * Set on the load-more row only at the moment that row is inflated; a recycled load-more row
     * keeps the listener it was built with.
     */
    public View.OnClickListener loadMoreListener;
    /**
     * Holds FeedDateHeader and DriveInfo entries in display order; any other kind of object is
     * treated as view type 2 and inflated as a load-more row.
     */
    public ArrayList<Object> items = new ArrayList<>();

    /**
     * When true, getCount reports one extra position past the end of items, and getItem returns
     * null there, so that position becomes the load-more row.
     */
    public boolean showLoadMore = false;
    public Context context;


    /**
     * Groups the drives of one day: date is compared with today and yesterday at midnight, and
     * count is printed beside it in the header row.
     */
    public final class FeedDateHeader {
        public Date date;
        public int count = 0;

        public FeedDateHeader(Date date) {
            this.date = date;
        }
    }

    /**
     * The listener passed here is stored as the plain View.OnClickListener that is attached to the
     * load-more row.
     */
    public ActivityFeedAdapter(Context context, ActivityFeedClickListener loadMoreListener) {
        super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context.getResources().getString(R.string.feed_item_today);
        this.context = context;
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public int getViewTypeCount() {
        // Three types, matching the 0, 1 and 2 that getItemViewType returns and the layout order
        // in VIEW_TYPES.
        return VIEW_TYPES.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end of items give null, which is neither a header nor a drive and so
        // falls through to type 2.
        Object item = getItem(position);

        if (item instanceof FeedDateHeader) {
            return 0;
        }

        if (item instanceof DriveInfo) {
            return 1;
        }

        return 2;
    }

    @Override
    public long getItemId(int i) {
        Object item = getItem(i);

        // Only drives have a stable id; headers and the load-more position report -1.
        if (item instanceof DriveInfo) {
            return ((DriveInfo) item).idDrive;
        }

        return -1;
    }

    @Override
    public int getCount() {
        return items.size() + ((showLoadMore) ? 1 : 0);
    }

    @Override
    public Object getItem(int i) {
        return (i < items.size()) ? items.get(i) : null;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v = view;
        Object item = getItem(i);

        // A recycled view is reused as it is, because the list only passes back views of the same
        // type.
        if (v == null) {
            int viewType = getItemViewType(i);

            switch (viewType) {
                case 0: {
                    v = inflater.inflate(R.layout.list_header, viewGroup, false);
                } break;

                case 1: {
                    v = inflater.inflate(R.layout.feed_listitem, viewGroup, false);
                } break;

                case 2: {
                    v = inflater.inflate(R.layout.feed_list_load_more, viewGroup, false);

                    // The click handler is wired only here at inflate time, not during binding
                    // below.
                    if (loadMoreListener != null) {
                        v.setOnClickListener(loadMoreListener);
                    }
                } break;
            }
        }

        // The type is computed again because a recycled view skipped the inflate branch above but
        // still needs binding.
        int viewType = getItemViewType(i);

        switch (viewType) {
            case 0: {
                FeedDateHeader header = (FeedDateHeader) item;
                // Today and yesterday are both cut to midnight so they can be matched against
                // header.date with equals. A header date that still carries a time of day never
                // matches and is shown as a formatted date instead. Example: a header dated
                // midnight of the previous day gets the yesterday string.
                Calendar cal = Calendar.getInstance();
                Date today = AppUtils.clearTimeOfDay(cal.getTime());
                cal.add(Calendar.DAY_OF_MONTH, -1);
                Date yesterday = AppUtils.clearTimeOfDay(cal.getTime());

                String headerTitle = "";

                if (today.equals(header.date)) {
                    headerTitle += context.getResources().getString(R.string.feed_item_today);
                } else if (yesterday.equals(header.date)) {
                    headerTitle += context.getResources().getString(R.string.feed_item_yesterday);
                } else {
                    headerTitle += AppUtils.formatDisplayDate(header.date, false);
                }

                AppUtils.setViewText(v, R.id.list_header_date, headerTitle);
                AppUtils.setViewText(v, R.id.list_header_item_count, Integer.toString(header.count));
            } break;

            case 1: {
                // The feed_listitem layout root must be a ViewActivityFeed for this cast to hold;
                // feedItem and position tell that view which record and row it is showing.
                ViewActivityFeed feed = (ViewActivityFeed) v;
                DriveInfo drive = (DriveInfo) item;

                feed.feedItem = drive;
                feed.position = i;

                TextView typeTitle = (TextView) feed.findViewById(R.id.feed_item_type_title);
                TextView labelDriver = (TextView) feed.findViewById(R.id.feed_item_label_driver);
                ImageView typeIcon = (ImageView) feed.findViewById(R.id.feed_item_type_icon);

                final boolean isDamaged = drive.hasDamageReport();

                // The driver label and both arrows are reset first because a recycled row may
                // still carry the customer label or the hidden arrows left by an enquiry.
                labelDriver.setText(feed.getResources().getString(R.string.feed_item_driver));
                feed.findViewById(R.id.img_left_arrow).setVisibility(View.VISIBLE);
                feed.findViewById(R.id.img_right_arrow).setVisibility(View.VISIBLE);

                // Types 4 and 5 use the customer label and enquiry titles; type 5 also hides both
                // arrows and, further down, is skipped by the container swap.
                if (drive.driveType == 4) {
                    typeTitle.setText(AppUtils.smallerParenthesesText(feed.getResources().getString(R.string.feed_item_enquiry_stock)));
                    typeIcon.setImageResource(R.drawable.ic_enquiry_stock);
                    labelDriver.setText(feed.getResources().getString(R.string.enquiryonly_customer_label));
                } else if (drive.driveType == 5) {
                    typeTitle.setText(AppUtils.smallerParenthesesText(feed.getResources().getString(R.string.feed_item_enquiry_non_stock)));
                    typeIcon.setImageResource(R.drawable.ic_enquiry_non_stock);

                    labelDriver.setText(feed.getResources().getString(R.string.enquiryonly_customer_label));
                    feed.findViewById(R.id.img_left_arrow).setVisibility(View.INVISIBLE);
                    feed.findViewById(R.id.img_right_arrow).setVisibility(View.INVISIBLE);
                } else {
                    // For every other type, driveStatus picks the title and icon, with driveType 1
                    // taking the test-drive resources and any other type the loan resources.
                    if (drive.driveStatus == 2) {
                        if (drive.driveType == 1) {
                            // A completed test drive counts as sold when purchaseStatus contains
                            // the localized sold text. Otherwise the damage report picks the plain
                            // or damaged title and icon.
                            if (drive.purchaseStatus.contains(feed.getContext().getString(R.string.sold))) {
                                typeTitle.setText(feed.getResources().getString(R.string.feed_item_test_complete_sold));
                                typeIcon.setImageResource(R.drawable.ic_testdrive_sold);
                            } else {
                                int textResource = isDamaged ? R.string.feed_item_test_complete_damaged : R.string.feed_item_test_complete;
                                typeTitle.setText(feed.getResources().getString(textResource));

                                int drawableResource = isDamaged ? R.drawable.ic_completed_damaged_test_drive : R.drawable.ic_completed_test_drive;
                                typeIcon.setImageResource(drawableResource);
                            }
                        } else {
                            int textResource = isDamaged ? R.string.feed_item_loan_returned_damaged : R.string.feed_item_loan_returned;
                            typeTitle.setText(feed.getResources().getString(textResource));

                            int drawableResource = isDamaged ? R.drawable.ic_completed_damaged_loan : R.drawable.ic_vehicle_return_large;
                            typeIcon.setImageResource(drawableResource);
                        }
                    } else if (drive.driveStatus == 1) {
                        if (drive.driveType == 1) {
                            typeTitle.setText(feed.getResources().getString(R.string.feed_item_test_started));
                            typeIcon.setImageResource(R.drawable.ic_steeringwheel_large);
                        } else {
                            typeTitle.setText(feed.getResources().getString(R.string.feed_item_vehicle_loaned));
                            typeIcon.setImageResource(R.drawable.ic_vehicle_loan_large);
                        }
                    } else if (drive.driveStatus == 3) {
                        if (drive.driveType == 1) {
                            typeTitle.setText(feed.getResources().getString(R.string.feed_item_test_cancelled));
                            typeIcon.setImageResource(R.drawable.ic_completed_test_drive);
                        } else {
                            typeTitle.setText(feed.getResources().getString(R.string.feed_item_vehicle_loan_cancelled));
                            typeIcon.setImageResource(R.drawable.ic_vehicle_return_large);
                        }
                    } else if (drive.driveStatus == 4) {
                        if (drive.driveType == 1) {
                            typeTitle.setText(feed.getResources().getString(R.string.feed_item_test_booked));
                            typeIcon.setImageResource(R.drawable.ic_test_drive_booking_large);
                        } else {
                            typeTitle.setText(feed.getResources().getString(R.string.feed_item_vehicle_loan_booked));
                            typeIcon.setImageResource(R.drawable.ic_loan_vehicle_booking_large);
                        }
                    }
                }

                // The logged-in user is loaded again for each drive row that is bound.
                UserProfile currentUser = UserProfile.loadLoggedInUser();

                // The dealership name is shown only when no current dealership is set
                if (currentUser.currentDealershipId <= 0L) {
                    feed.findViewById(R.id.feed_item_label_dealer).setVisibility(View.VISIBLE);
                    feed.findViewById(R.id.feed_item_text_dealer).setVisibility(View.VISIBLE);
                    AppUtils.setViewText(feed, R.id.feed_item_text_dealer, drive.dealershipName);
                } else {
                    feed.findViewById(R.id.feed_item_label_dealer).setVisibility(View.GONE);
                    feed.findViewById(R.id.feed_item_text_dealer).setVisibility(View.GONE);
                }

                // The trade-plate marker starts hidden on every bind and is shown only when a
                // trade plate is what the rego field displays.
                View tradePlateRegoText = feed.findViewById(R.id.feed_item_text_trade_plate);
                tradePlateRegoText.setVisibility(View.GONE);

                boolean hasTradePlaterego = !TextUtils.isEmpty(drive.tradePlateRego);
                TextView rego = (TextView) feed.findViewById(R.id.feed_item_label_rego);

                // With neither a rego nor a trade plate, the field falls back to VIN, then stock
                // number, then an empty rego. Example: empty rego, trade plate and VIN with stock
                // number S12 shows the stock label and S12.
                if (TextUtils.isEmpty(drive.carRego) && !hasTradePlaterego) {
                    if (drive.carVin.length() > 0) {
                        rego.setText(feed.getResources().getString(R.string.feed_item_vin));
                        AppUtils.setViewText(feed, R.id.feed_item_text_rego, drive.carVin);
                    } else if (drive.carStockNumber.length() > 0) {
                        rego.setText(feed.getResources().getString(R.string.feed_item_stock));
                        AppUtils.setViewText(feed, R.id.feed_item_text_rego, drive.carStockNumber);
                    } else {
                        rego.setText(feed.getResources().getString(R.string.feed_item_rego));
                        AppUtils.setViewText(feed, R.id.feed_item_text_rego, "");
                    }
                } else {
                    rego.setText(feed.getResources().getString(R.string.feed_item_rego));

                    // A trade plate takes precedence over the car rego. Example: carRego ABC and
                    // tradePlateRego TP1 show TP1 under the rego label, with the marker visible.
                    String carRego = (hasTradePlaterego) ? drive.tradePlateRego : drive.carRego;
                    if (hasTradePlaterego) {
                        tradePlateRegoText.setVisibility(View.VISIBLE);
                    }

                    AppUtils.setViewText(feed, R.id.feed_item_text_rego, carRego);
                }

                // For driveType 3 the salesperson's name fills the driver field as well as the
                // staff field.
                String name = drive.driveType == 3 ? drive.getSalesPersonName() : drive.driver.getFullName();
                AppUtils.setViewText(feed, R.id.feed_item_text_driver, name);
                AppUtils.setViewText(feed, R.id.feed_item_text_staff, drive.getSalesPersonName());
                AppUtils.setViewText(feed, R.id.feed_item_text_model, drive.carModel);

                // The front container has to match the loaded flag: loaded drives put
                // feed_item_front_container in front, and the rest put the back container there.
                // swapContainers runs only on a mismatch, and the back icons are refreshed
                // afterwards.
                if (drive.driveType != 5) {
                    if (drive.loaded) {
                        if (feed.frontContainer.getId() != R.id.feed_item_front_container) {
                            feed.swapContainers(false);
                        }
                    } else {
                        if (feed.frontContainer.getId() != R.id.feed_item_back_container) {
                            feed.swapContainers(false);
                        }
                    }
                    feed.updateBackIcons();
                }

                // This runs last so that a sale date overrides whichever icon was chosen above;
                // types 4 and 5 get the enquiry sold icon.
                if (drive.soldDate != null) {
                    if (drive.driveType == 1) {
                        typeIcon.setImageResource(R.drawable.ic_testdrive_sold);
                    } else if (drive.driveType == 4 || drive.driveType == 5) {
                        typeIcon.setImageResource(R.drawable.ic_enquiry_sold);
                    }
                }
            }
            break;
        }

        return v;
    }

    /**
     * Index order gives the type numbers: 0 is the header, 1 a drive item and 2 the load-more row.
     */
    private static final int[] VIEW_TYPES = new int[]{R.layout.list_header, R.layout.feed_listitem, R.layout.feed_list_load_more};
}
