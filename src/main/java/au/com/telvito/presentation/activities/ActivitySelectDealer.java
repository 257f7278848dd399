/*
 * Shows a searchable list of the logged-in user's dealerships, limited by required feature flags
 * from the intent, and acts on the pick in one of two modes. When the intent names a target
 * activity class, a pick (or "all" when offered) writes the dealership id into the supplied
 * bundle, starts that activity and finishes. Otherwise the pick is returned to the caller as a
 * result intent. setupDealershipList wires the adapter, the item click listener and the search box
 * watcher. The watcher swaps the adapter's visible list while the full list stays in names.
 */
package au.com.telvito.presentation.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.core.FeatureFlags;
import app.core.UserProfile;
import app.util.AppUtils;

import au.com.telvito.R;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;
import com.newrelic.agent.android.tracing.TraceMachine;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class ActivitySelectDealer extends Activity implements TraceFieldInterface {

    /**
     * Receives the display name of the tapped row. Both pick modes supply their own implementation
     * in onCreate.
     */
    public interface DealershipSelectListener {
        void onDealershipSelected(String dealershipName);
    }

    public static final int DEFAULT_FLAGS = 0;
    /**
     * Read from the intent's "requiredFeatures" extra and may be null, which lets every dealership
     * through.
     */
    public int[] requiredFeatures;

    @Override
    public void _nr_setTrace(Trace trace) {
    }

    /**
     * Linear, case-sensitive exact match over the logged-in user's dealerships. With duplicate
     * names the first one wins, and no match returns null.
     */
    public static UserProfile.Dealership findDealershipByName(ActivitySelectDealer activity, String name) {

        for (UserProfile.Dealership d : UserProfile.loadLoggedInUser().dealerships) {
            if (d.name.equals(name)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Serves rows from visibleNames instead of ArrayAdapter's own storage, which the super
     * constructor leaves empty. The overridden getCount and getItem are what make the filtered
     * list visible.
     */
    public static final class DealershipAdapter extends ArrayAdapter {

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Copies the "all" entry's text size in pixels so the rows match it. The hosting
            // activity's layout must contain that view, or the lookup gives null and this throws.
            float size = ((TextView) this.activity.findViewById(R.id.menu_right_text_all)).getTextSize();
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            return view;
        }

        @Override
        public final int getCount() {
            return this.visibleNames.size();
        }

        @Override
        public final Object getItem(int position) {
            return this.visibleNames.get(position);
        }

        public ArrayList names;
        public List<String> visibleNames;
        public String filterText;
        public Activity activity;
        public int[] requiredFeatures;

        public DealershipAdapter(Activity activity, int[] flags) {
            super(activity, android.R.layout.simple_list_item_1);
            this.names = new ArrayList();
            this.filterText = "";
            this.activity = activity;
            this.requiredFeatures = flags;
            for (UserProfile.Dealership dealership : UserProfile.loadLoggedInUser().dealerships) {
                // Feature settings must be non-null whenever flags are required. For example, with
                // required {3, 5}, a dealership that has only flag 5 is listed.
                FeatureFlags features = dealership.getFeatureSettings();
                int[] required = this.requiredFeatures;
                // A dealership qualifies when no features are required or it has any one of them
                boolean supported = false;
                if (required == null || required.length == 0) {
                    supported = true;
                } else {
                    for (int feature : required) {
                        if (features.hasFlag(feature)) {
                            supported = true;
                            break;
                        }
                    }
                }
                if (supported) {
                    this.names.add(dealership.name);
                }
            }
            // Starts as the very same list object as names, so an empty filter just restores it.
            this.visibleNames = this.names;
        }
    }

    private static final class DealerFilterWatcher implements TextWatcher {

        private ActivitySelectDealer.DealershipAdapter adapter;

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public final void afterTextChanged(Editable s) {
        }
        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            // Filters again on every keystroke.
            startFiltering(s.toString());
        }

        private void startFiltering(String inputText) {
            List<String> list;
            list = new ArrayList();
            // An empty query shows the full list.
            if (TextUtils.isEmpty(inputText)) {
                list = this.adapter.names;
            } else {
                for (Object item : this.adapter.names) {
                    String name = (String) item;
                    // Both sides are lowercased, making this a case-insensitive substring test;
                    // for example, "ford" matches "Smith Ford".
                    if (name.toLowerCase().contains(inputText.toLowerCase())) {
                        list.add(name);
                    }
                }
                if (list.isEmpty()) {
                    // With no matches, a single placeholder row is shown, and the click listener
                    // ignores it.
                    list.add(0, "No matching results");
                }
            }
            this.adapter.visibleNames = list;
            this.adapter.notifyDataSetChanged();
        }

        DealerFilterWatcher(ActivitySelectDealer.DealershipAdapter adapter) {
            super();
            this.adapter = adapter;
        }
    }

    private static final class DealerItemClickListener implements AdapterView.OnItemClickListener {

        private DealershipSelectListener dealershipListener;

        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Uses the row's displayed text, not its position, so the name must match a dealership
            // exactly for the lookup to succeed.
            String text = ((TextView) view).getText().toString();
            if (!text.equals("No matching results")) {
                this.dealershipListener.onDealershipSelected(text);
            }
        }

        DealerItemClickListener(DealershipSelectListener listener) {
            super();
            this.dealershipListener = listener;
        }
    }

    @Override
    public final void onBackPressed() {
        // Finishes with a slide-out-right transition and no result set.
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        TraceMachine.startTracing("ActivitySelectDealer");
        // The body returns on its first pass, so the loop runs once.
        while (true) {
            try {
                TraceMachine.enterMethod(null, "ActivitySelectDealer#onCreate", null);
            } catch (NoSuchFieldError ignored) {
                // the trace entry is skipped when the field is missing
            }

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_view_slidingmenu_right);

            // Four extras pick the mode: the required flags, an optional target class and bundle,
            // and whether to offer "all".
            this.requiredFeatures = getIntent().getIntArrayExtra("requiredFeatures");
            Class targetClass = (Class) getIntent().getSerializableExtra("target_activity_class");
            Bundle targetBundle = getIntent().getBundleExtra("target_activity_bundle");
            boolean showAllDealers = getIntent().getBooleanExtra("all_dealerships_option", false);

            // The "all" row is shown only when the caller asked for it.
            findViewById(R.id.menu_right_all_container).setVisibility(!showAllDealers ? View.GONE : View.VISIBLE);

            DealershipSelectListener clickListener;
            View.OnClickListener viewListener;

            final Class activityClass = targetClass;
            final Bundle bundle = targetBundle;

            // Target mode writes straight into the supplied bundle, so it needs the
            // "target_activity_bundle" extra to be present.
            if (activityClass != null) {
                if (showAllDealers) {
                    findViewById(R.id.menu_right_text_all).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Here -1 stands for "all dealerships" as the id.
                            bundle.putLong("dealership_id", -1L);
                            AppUtils.startActivitySafe(ActivityFeed.instance, activityClass, bundle);
                            ActivitySelectDealer.this.finish();
                        }
                    });
                }
                clickListener = new DealershipSelectListener() {
                    @Override
                    public final void onDealershipSelected(String dealershipName) {
                        UserProfile.Dealership dealership = ActivitySelectDealer.findDealershipByName(ActivitySelectDealer.this, dealershipName);
                        // An unknown name does nothing, and the screen stays open.
                        if (dealership != null) {
                            bundle.putLong("dealership_id", dealership.id);
                            bundle.putString("selectedDealershipName", dealershipName);
                            AppUtils.startActivitySafe(ActivityFeed.instance, activityClass, bundle);
                            ActivitySelectDealer.this.finish();
                        }
                    }
                };
                // Null, so setupDealershipList leaves the "all" listener set above in place.
                viewListener = null;

            } else {
                // Result mode always reports RESULT_OK with the name. The id is added only when
                // the name is found.
                clickListener = new DealershipSelectListener() {
                    @Override
                    public final void onDealershipSelected(String dealershipName) {
                        Intent intent = new Intent();
                        intent.putExtra("selectedDealershipName", dealershipName);
                        UserProfile.Dealership dealership = ActivitySelectDealer.findDealershipByName(ActivitySelectDealer.this, dealershipName);
                        if (dealership != null) {
                            intent.putExtra("selectedDealershipId", dealership.id);
                        }
                        ActivitySelectDealer.this.setResult(Activity.RESULT_OK, intent);
                        ActivitySelectDealer.this.finish();
                    }
                };
                // "All" in result mode returns RESULT_OK with an empty intent, which is what sets
                // it apart from a dealership pick.
                viewListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                };
            }

            // Runs after the listeners are chosen, since the list wiring takes them as arguments.
            setupDealershipList(this, clickListener, viewListener, this.requiredFeatures);
            TraceMachine.exitMethod();
            return;
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public final void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

    /**
     * Works for any Activity whose layout has dealership_list, dealership_searchbox and
     * menu_right_text_all.
     */
    public static void setupDealershipList(Activity activity, DealershipSelectListener listener, View.OnClickListener clickListener, int[] features) {
        ListView listView = (ListView) activity.findViewById(R.id.dealership_list);
        ActivitySelectDealer.DealershipAdapter adapter = new ActivitySelectDealer.DealershipAdapter(activity, features);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ActivitySelectDealer.DealerItemClickListener(listener));
        ((EditText) activity.findViewById(R.id.dealership_searchbox)).addTextChangedListener(new DealerFilterWatcher(adapter));
        // Replaces the "all" click handler only when one is given.
        if (clickListener != null) {
            activity.findViewById(R.id.menu_right_text_all).setOnClickListener(clickListener);
        }
    }
}
