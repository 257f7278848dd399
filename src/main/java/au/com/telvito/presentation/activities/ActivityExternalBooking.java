/*
 * Shows a paged list of external booking requests for one dealership and lets the user filter it
 * by status, reload it, load more and open one booking's details. loadBookings builds the query
 * and sends an ApiRequest whose SearchResponseHandler reports back through the
 * CarListenerHub.Listener callbacks. onPageLoaded replaces the list and rebuilds the status filter
 * dialog from the server's options, while onResultsLoaded appends rows. currentPage is shared
 * state: both callbacks advance it and reload resets it to START_PAGE. onDetailLoaded hands a
 * booking to the details screen through a sticky BookingSelectedEvent, and edits come back as a
 * sticky BookingEvent that replaces the row at its list position.
 */
package au.com.telvito.presentation.activities;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import app.base.BaseActivity;

import au.com.telvito.App;
import au.com.telvito.R;

import app.adapters.BookingListAdapter;
import applock.ScanCropClickListener;
import applock.SwitchClickListener;
import app.callbacks.ExternalBookingItemClickListener;
import app.core.BookingDrive;
import app.core.UserProfile;
import app.network.ApiRequest;
import app.network.CarListenerHub;
import app.network.SearchResponseHandler;
import app.util.AppUtils;
import app.util.DialogClickListener;

import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import events.BookingEvent;
import events.BookingSelectedEvent;

@Instrumented
public class ActivityExternalBooking extends BaseActivity implements View.OnClickListener, CarListenerHub.Listener  {
    public ListView listView;
    public Button filterButton;
    /**
     * Page index for the next request; the result callbacks advance it and reload resets it, so
     * load more always asks for the page after the last one received.
     */
    public int currentPage = START_PAGE;
    public static final int START_PAGE = 0;

    /**
     * Starts at 20 and is replaced by the server's page size in onPageLoaded; a page with at least
     * this many rows means more may exist.
     */
    public int pageSize = 20;
    public CarListenerHub presenter;
    public BookingListAdapter adapter;
    /**
     * dealershipId comes from the intent; selectedFilter is the status value reused by reload and
     * load more, and an empty string means no status filter.
     */
    public long dealershipId; public String selectedFilter = "";
    public ActivityExternalBooking activity;
    /**
     * Row index sent in BookingSelectedEvent, so the BookingEvent the details screen returns can
     * replace that same row.
     */
    public int listPosition;


    //region ---> Lifecycle

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_booking);

        // Falls back to -1 when the extra is missing, and that value is still sent to the server.
        dealershipId = getIntent().getLongExtra("dealership_id", -1);
        activity = this;

        ImageView reload = (ImageView) findViewById(R.id.actionbar_reload);
        reload.setOnClickListener(this);
        reload.setVisibility(View.VISIBLE);

        View back = findViewById(R.id.actionbar_back);
        back.setOnClickListener(this);

        presenter = new CarListenerHub(this);
        adapter = new BookingListAdapter(this, new ScanCropClickListener(this, 1));

        listView = (ListView) findViewById(R.id.external_booking_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ExternalBookingItemClickListener(this));

        // The first load uses an empty filter, so no status parameter is sent.
        loadBookings("");
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registering in onStart means a sticky BookingEvent posted while this screen was stopped
        // is delivered as soon as it is visible again; onStop unregisters to match.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BookingEvent e) {
        Log.d("---->","Event from external booking details");
        // Swaps in the updated booking at the position it was opened from, which assumes the list
        // still holds that position.
        adapter.items.set(e.listPosition,e.booking);
        adapter.notifyDataSetChanged();
        // Removing the sticky event stops it from being delivered again on the next onStart.
        EventBus.getDefault().removeStickyEvent(BookingEvent.class);

    }

    //endregion

    // Requests the current page of external bookings, filtered by status when one is given
    public final void loadBookings(String statusFilter)  {
        CarListenerHub presenter = this.presenter;
        long dealershipId = this.dealershipId;
        int currentPage = this.currentPage;
        HashMap<String, Object> params = new HashMap<>();
        // A null or empty filter leaves out the status parameter, so all statuses are returned.
        if (statusFilter != null && !statusFilter.equals("")) {
            params.put("search_status_with_title", statusFilter);
        }
        params.put("dealershipId", dealershipId);
        params.put("includeFilterData", 1);
        params.put("includeQueryOptions", 1);
        params.put("search_currentPage", currentPage);

        // Without a logged-in user no request is sent and the list stays as it is.
        UserProfile user = UserProfile.loadLoggedInUser();
        if (user != null) {
            ApiRequest request = new ApiRequest("queryExternalBookingRequests", App.instance.dataStore.getBaseUrl(),
                    params, user, dealershipId);
            request.execute(new SearchResponseHandler(presenter, presenter.context, currentPage));
        }

    }

    @Override
    public final void onResultsLoaded(ArrayList items) {
        // Example: with pageSize 20, a page of 20 rows shows the load-more row and a page of 7
        // hides it.
        boolean showLoadMore = pageSize <= items.size();
        if (adapter.showLoadMore != showLoadMore) {
            adapter.showLoadMore = showLoadMore;
            adapter.notifyDataSetChanged();
        }
        adapter.items.addAll(items);
        adapter.notifyDataSetChanged();
        currentPage++;

    }

    @Override
    public final void onPageLoaded(ArrayList items, JSONObject result, int pageSize) {
        // Replaces the whole list instead of appending, so this callback resets the rows to the
        // received page.
        adapter.items = items;
        adapter.notifyDataSetChanged();
        this.pageSize = pageSize;
        boolean showLoadMore = pageSize <= items.size();
        if (adapter.showLoadMore != showLoadMore) {
            adapter.showLoadMore = showLoadMore;
            adapter.notifyDataSetChanged();
        }
        currentPage++;
        filterButton = (Button) findViewById(R.id.external_booking_filter_button);
        String title = AppUtils.optString(result, "fieldTitle");

        String options;
        try {
            // A response without an "options" key throws here as an unchecked exception instead of
            // showing the list without a filter.
            options = result.get("options").toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        String currentValue = AppUtils.optString(result, "currentValue");

        // The options object is read as a map from filter value to display label; the labels feed
        // the dialog and DialogClickListener gets the map with them.
        HashMap valuesMap = GsonInstrumentation.fromJson(new Gson(), options, HashMap.class);

        //show selection option based on the server json
        String[] values = new String[valuesMap.size()];
        // Labels follow the HashMap's iteration order, which is not sorted.
        for (int i = 0;i < valuesMap.size();i++) {
            values[i] = (String) valuesMap.values().toArray()[i];
        }
        AlertDialog.Builder ddb = new AlertDialog.Builder(this);

        ddb.setItems(values, new DialogClickListener(this, valuesMap, title, currentValue, 1));
        final AlertDialog vehicleTypeDialog = ddb.create();

        // The server's current value becomes the filter reused by reload and load more.
        selectedFilter = currentValue;
        // Button text is "title : label"; if currentValue has no entry in the map, the label part
        // reads "null".
        filterButton.setText(new StringBuilder().append(title).append(" : ").append((String) valuesMap.get(currentValue)).toString());
        filterButton = (Button) findViewById(R.id.external_booking_filter_button);
        filterButton.setOnClickListener(new SwitchClickListener(vehicleTypeDialog, 1));
        listView.smoothScrollToPosition(0);
    }

    @Override
    public final void onDetailLoaded(BookingDrive external) {
        // Clears any earlier selection and posts the new one with its row index; the details
        // screen reads it in its onCreate.
        EventBus.getDefault().removeStickyEvent(BookingSelectedEvent.class);
        EventBus.getDefault().postSticky(new BookingSelectedEvent(listPosition,external));

        AppUtils.startActivitySafe(activity, ActivityExternalBookingDetails.class, null);
    }

    @Override
    public final void onFinished() {

    }

    @Override
    public final void onError() {
        // Any load error closes this screen.
        onBackPressed();
    }

    //region ---> On click events

    @Override
    public void onClick(View v) {

        // Reload empties the rows and restarts at START_PAGE with the current filter.
        if (v.getId() == R.id.actionbar_reload) {
            adapter.items.clear();
            currentPage = START_PAGE;
            loadBookings(selectedFilter);

        } else if (v.getId() == R.id.load_more) {
            // Load more keeps the rows and requests currentPage, which the last callback has
            // already advanced.
            loadBookings(selectedFilter);
        }
        else if(v.getId() == R.id.actionbar_back){
            onBackPressed();
        }

    }

    //endregion

}
