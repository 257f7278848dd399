/*
 * Supplies an AutoCompleteTextView with recent customers fetched from the server as the user
 * types. setupAutoComplete wires a text watcher, a Handler and an item-click handler around a new
 * adapter. Each text change cancels any pending message 100 and, unless a completion is being
 * applied, posts it again 400 ms later, so a request goes out only after typing pauses. The
 * handler shows the placeholder row, sends getRecentDrivers with the keyword, and passes the
 * parsed Driver list to updateResults. updateResults replaces the customers list that getCount,
 * getItem and the filter all read.
 */
package app.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import au.com.telvito.R;

import app.core.Driver;
import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.ApiEnvironments;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecentCustomerAdapter extends ArrayAdapter<Driver> {

    /**
     * Shared by all instances. The first constructor call adds a single placeholder with id -1,
     * which is drawn as a disabled "Loading" row.
     */
    public static ArrayList<Driver> placeholderCustomers = new ArrayList<>();
    /**
     * Current rows. updateResults refills this same list object in place, so the filter and
     * getItem always see identical contents.
     */
    public ArrayList<Driver> customers = new ArrayList<>();
    /**
     * No matching happens here: for any non-null text the whole current list is passed through,
     * and narrowing by text is left to the keyword sent in the request. A null constraint yields
     * empty results.
     */
    public Filter filter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object o) {
            // This is the text placed in the field when a row is completed; null gives an empty
            // string.
            return (o != null) ? ((Driver) o).getFullName() : "";
        }

        @Override
        public FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            if (charSequence != null) {
                filterResults.values = customers;
                filterResults.count = customers.size();
            }

            return filterResults;
        }

        @Override
        public void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Signals a change when rows exist and an invalidation when the list is empty, the
            // same rule updateResults follows.
            if (customers != null && customers.size() > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    };

    public static void setupAutoComplete(final Context context, final AutoCompleteTextView autoComplete,
                                         final int driveType, final long dealershipId, final CustomerSelectListener listener) {
        // Each call makes a new adapter; only the placeholder list is shared between adapters.
        final RecentCustomerAdapter adapter = new RecentCustomerAdapter(context);

        autoComplete.setAdapter(adapter);

        autoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The field is cleared first, so picking a placeholder or an out-of-range row
                // leaves it empty. These setText calls block completion, so the TextWatcher below
                // does not schedule another search.
                autoComplete.setText("", false);

                if (position >= 0 && position < adapter.getCount()) {
                    Driver customer = adapter.getItem(position);

                    if (customer != null && customer.id != -1L) {
                        autoComplete.setText(customer.getFullName(), false);
                        listener.onCustomerSelected(customer);
                    }
                }
            }
        });

        // The Handler is built on the calling thread's Looper, so message 100 is handled on that
        // thread. Returning false lets the Handler's own handleMessage run as well.
        final Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                if (message.what == 100) {
                    String criteria = autoComplete.getText().toString();

                    // Text shorter than the view's threshold empties the list without sending a
                    // request. Example: with a threshold of 2, a single typed letter clears the
                    // rows.
                    if (criteria.length() < autoComplete.getThreshold()) {
                        adapter.updateResults(null);
                    } else {
                        // Placeholder rows stay visible until a response replaces them. If the
                        // response has no "results" array, the list is emptied.
                        adapter.updateResults(placeholderCustomers);

                        // The request sends the drive type, the dealership and the typed text as
                        // the keyword.
                        HashMap<String, Object> args = new HashMap<>();
                        args.put("driveType", driveType);
                        args.put("idDealership", dealershipId);
                        args.put("keyword", criteria);

                        UserProfile user = UserProfile.loadLoggedInUser();
                        String baseUrl = ApiEnvironments.getBaseUrl();
                        ApiRequest request = new ApiRequest("getRecentDrivers", baseUrl,
                                args, user, dealershipId);
                        request.execute(new ApiRequest.ApiCallback2(null) {
                            @Override
                            public void onSuccess(JSONObject result) {
                                super.onSuccess(result);

                                // A response for text that no longer matches the field is dropped,
                                // so a slow reply cannot overwrite results for newer input.
                                // Example: a request sent for "sm" is ignored if the field now
                                // reads "smi".
                                if (!criteria.equals(autoComplete.getText().toString())) {
                                    return;
                                }

                                JSONArray results = AppUtils.optJSONArray(result, "results");

                                if (results == null) {
                                    adapter.updateResults(null);
                                    return;
                                }

                                ArrayList<Driver> customers = new ArrayList<>();

                                // Entries that throw while parsing are logged and skipped, and
                                // null results from fromJson are left out, so one bad entry does
                                // not lose the rest.
                                for (int i = 0; i < results.length(); i++) {
                                    try {
                                        Driver customer = Driver.fromJson(results.getJSONObject(i));
                                        if (customer != null) {
                                            customers.add(customer);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                adapter.updateResults(customers);
                            }
                        });
                    }
                }

                return false;
            }
        });

        autoComplete.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit cancels the pending search and restarts the 400 ms wait; text set by
                // a completion does not schedule a new one.
                handler.removeMessages(100);
                if (!autoComplete.isPerformingCompletion()) {
                    handler.sendEmptyMessageDelayed(100, 400);
                }
            }
        });
    }

    /**
     * Clears and refills the shared list. Null or empty input leaves it empty and invalidates the
     * data set instead of signalling a change.
     */
    public void updateResults(ArrayList<Driver> customers) {
        this.customers.clear();

        if (customers == null || customers.size() <= 0) {
            notifyDataSetInvalidated();
        } else {
            this.customers.addAll(customers);
            notifyDataSetChanged();
        }
    }

    public RecentCustomerAdapter(@NonNull Context context) {
        super(context, 0);
        // This runs only while the shared list is empty, so a single placeholder exists no matter
        // how many adapters are created.
        if (placeholderCustomers.isEmpty()) {
            Driver placeHolder = new Driver();
            placeHolder.id = -1L;
            placeholderCustomers.add(placeHolder);
        }
    }

    @NonNull
    @Override
    public View getView(int i, @Nullable View convertView, @NonNull ViewGroup viewGroup) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(R.layout.view_recentcustomer_row, viewGroup, false);
        }

        TextView name = (TextView) v.findViewById(R.id.recent_customer_name);
        TextView phone = (TextView) v.findViewById(R.id.recent_customer_phone);
        TextView email = (TextView) v.findViewById(R.id.recent_customer_email);
        TextView timestamp = (TextView) v.findViewById(R.id.recent_customer_timestamp);

        Driver customer = getItem(i);

        if (customer != null) {
            // A real customer gets an enabled row with name, phone, email and a description; id -1
            // marks the placeholder.
            if (customer.id != -1L) {
                v.setEnabled(true);

                name.setText(customer.getFullName());
                phone.setText(customer.telephone);
                email.setText(customer.email);

                // The description is the formatted start date, then " - " and the source when both
                // are non-empty, or "-" when both are empty. Example: a date and source "Web" give
                // the date text followed by " - Web".
                String description = "";

                description += AppUtils.formatDisplayDate(customer.startDate, false);

                String type = customer.source;
                if (type != null && !type.isEmpty()) {
                    if (!description.isEmpty()) {
                        description += " - ";
                    }

                    description += type;
                }

                if (description.isEmpty()) {
                    description = "-";
                }

                timestamp.setText(description);
            } else {
                v.setEnabled(false);

                name.setText("Loading");
                phone.setText("Loading");
                email.setText("Loading");
                timestamp.setText("Loading");
            }
        }

        return v;
    }

    @Nullable
    @Override
    public Driver getItem(int i) {
        // Out-of-range positions return null, and getView then leaves that row's texts untouched.
        return (i >= 0 && i < customers.size()) ? customers.get(i) : null;
    }

    @Override
    public int getCount() {
        return customers.size();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Called from the item-click handler only for a non-null customer whose id is not -1, after
     * the field has been set to that customer's full name.
     */
    public interface CustomerSelectListener {
        void onCustomerSelected(Driver customer);
    }
}
