/*
 * Lets the user pick a car for a pickup-to-return period, or add a new one, and returns the chosen
 * Car to the caller under the "car_id" extra with RESULT_OK. onCreate reads the dealership, dates,
 * sort mode and purpose from the launching Intent. It fills the list through a QueryCarsForPeriod
 * request whose results go to SelectVehicleCallback. A tapped car passes an availability check,
 * made only when sorting by availability, and then AppUtils.checkStartDriveEligibility before the
 * screen finishes; a car created on the add screen comes back through onActivityResult.
 */
package au.com.telvito.presentation.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.telvito.R;

import app.adapters.VehicleListAdapter;
import app.base.BaseActivity;
import app.callbacks.SelectVehicleCallback;
import app.core.Car;
import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.ApiEnvironments;
import app.util.AppUtils;

import java.util.Date;
import java.util.HashMap;

public class ActivitySelectVehicle extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;

    public VehicleListAdapter vehicleAdapter;
    public boolean sortByAvailability = true;
    public boolean isLoanCalc;
    /**
     * Set from the logged-in user when the activity object is built; onCreate then replaces it
     * with the intent's dealership_id extra, which falls back to that same user's current
     * dealership.
     */
    public long dealershipId = UserProfile.loadLoggedInUser().currentDealershipId;
    public Date pickupDate;
    public Date returnDate;

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The add screen is launched with this layout ID as its request code, so the same ID
        // identifies its reply here. The new Car is put back under "car_id" so the caller gets the
        // same extra whether a car was picked or added.
        if (requestCode == R.layout.activity_as_view_add_vehicle) {
            Car newCar = (Car) data.getSerializableExtra("car_id");
            Intent resultIntent = new Intent();
            resultIntent.putExtra("car_id", newCar);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_as_view_vehicle_select);

        UserProfile user = UserProfile.loadLoggedInUser();
        Intent intent = getIntent();
        dealershipId = intent.getLongExtra("dealership_id", user.currentDealershipId);

        pickupDate = AppUtils.parseDateTime(intent.getStringExtra("pickup_date"));
        returnDate = AppUtils.parseDateTime(intent.getStringExtra("return_date"));

        sortByAvailability = getIntent().getBooleanExtra(
                "KEY_VEHICLELIST_SORTBY_AVAILABILITY", true);

        String purpose = intent.getStringExtra("purpose");
        // Only the exact string purpose_loancal turns this on; a missing or different purpose
        // leaves it false. The flag is passed on to the eligibility check.
        isLoanCalc = "purpose_loancal".equals(purpose);

        vehicleAdapter = new VehicleListAdapter(false);
        final ListView list = (ListView) findViewById(R.id.vehicle_list);
        list.setAdapter(vehicleAdapter);

        // The pickup and return dates parsed above bound the query window; the request is tied to
        // the user and the resolved dealership.
        HashMap<String, String> params = new HashMap<>();
        params.put("fromTimestamp", AppUtils.formatTimestamp(pickupDate));
        params.put("toTimestamp", AppUtils.formatTimestamp(returnDate));
        ApiRequest request = new ApiRequest("QueryCarsForPeriod", ApiEnvironments.getBaseUrl(), params, user, dealershipId);
        request.execute(new SelectVehicleCallback(this, this));

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object headerItem = vehicleAdapter.getItem(position);
                // Adapter rows that are not Car objects ignore taps.
                if (!(headerItem instanceof Car)){
                    return;
                }

                  /*
                  part 1. for view vehicle section
                  */
                Car currentCar = (Car)headerItem;

                if (sortByAvailability) {

                    // When sorting by availability, only status 1 or 2 may be picked; any other
                    // status shows an OK dialog and stops here. For example, status 5 swaps the
                    // title for the sold string, while status 4 keeps the unavailable title.
                    if (!(currentCar.status == 1
                            || currentCar.status == 2)) {

                        String title = getString(R.string.startdrive_select_error_title_unavailable);

                        String description = getString(R.string.startdrive_select_error_body);

                        if(currentCar.status == 5){
                            title = getString(R.string.startdrive_select_error_body_sold);
                        }
                        AppUtils.createOkDialog(ActivitySelectVehicle.this,
                                title, description).show();

                        return;
                    }
                }

                /*
                part 2. for select car section
                */
                final Car selectedCar=(Car)parent.getItemAtPosition(position);

                // The car is handed back and the screen finished only from onResult; onCancel
                // leaves this screen open so another car can be chosen.
                AppUtils.checkStartDriveEligibility(ActivitySelectVehicle.this, selectedCar,isLoanCalc,false,new AppUtils.ResultCallback() {

                    @Override
                    public void onResult(boolean success) {
                        {
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("car_id", selectedCar);

                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        final TextView searchBox = (TextView) findViewById(R.id.vehicle_select_search_box);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String newSearchText = searchBox.getText().toString();
                    // Regrouping runs only when the text actually changed. Returning false leaves
                    // the action unconsumed, so the editor's default handling still runs.
                    if (!vehicleAdapter.searchText.equals(newSearchText)) {
                        vehicleAdapter.searchText = newSearchText;
                        vehicleAdapter.regroup();
                    }
                    searchBox.clearFocus();
                    AppUtils.hideKeyboard(ActivitySelectVehicle.this);
                }
                return false;
            }
        });


        // part 3.  handle add button event
         findViewById(R.id.vehicle_select_add_button).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Intent intent = new Intent(ActivitySelectVehicle.this, ActivityAddVehicle.class);
                 intent.putExtra("dealership_id",dealershipId);
                 // The result is reset to cancelled before the add screen opens; only an OK reply
                 // from that screen, handled in onActivityResult, replaces it with a Car.
                 setResult(Activity.RESULT_CANCELED);
                 startActivityForResult(intent, R.layout.activity_as_view_add_vehicle);
             }
         });
    }
}
