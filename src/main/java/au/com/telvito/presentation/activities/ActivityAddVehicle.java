/*
 * Collects a new vehicle's details, checks them and sends a "createCar" request for one
 * dealership. onCreate binds the form fields and fires a "queryCars" request whose callback is
 * given this activity. It also attaches required-field validators and the year and color
 * listeners. The add button validates every field and shows one error if any failed; otherwise it
 * builds the parameter map and hands the entered values to the save callback. Each request is
 * added to pendingRequests before it executes.
 */
package au.com.telvito.presentation.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.adapters.VehicleListAdapter;
import app.base.BaseActivity;
import app.callbacks.AddVehicleEditorActionListener;
import app.callbacks.AddVehicleFocusListener;
import app.callbacks.AddVehicleMakesCallback;
import app.callbacks.AddVehicleSaveCallback;
import app.core.Car;
import app.core.UserProfile;
import app.forms.FormValidator;
import app.network.ApiRequest;
import app.util.AppUtils;

import au.com.telvito.App;
import au.com.telvito.R;
import au.com.telvito.presentation.widgets.DateTimeSpinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ActivityAddVehicle extends BaseActivity {
    
    public VehicleListAdapter vehicleListAdapter = null;
    
    /**
     * Every ApiRequest this screen starts is appended here before execute, and nothing in this
     * class removes them.
     */
    public ArrayList pendingRequests = new ArrayList();
    public Car addedCar = null;
    
    public TextView regoField = null;
    public DateTimeSpinner regoExpiryField = null;
    public TextView stockField = null;
    public TextView vinField = null;
    public TextView makeField = null;
    public TextView modelField = null;
    public TextView yearField = null;
    public TextView colorField = null;
    
	/**
	 * Set when the activity object is constructed, from the logged-in user's current dealership;
	 * onCreate then replaces it with the dealership_id extra when one is given.
	 */
	public long dealershipId = UserProfile.loadLoggedInUser().currentDealershipId;
    
    @Override
	public final void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_as_view_add_vehicle);
        
		dealershipId = this.getIntent().getLongExtra("dealership_id", UserProfile.loadLoggedInUser().currentDealershipId);
		
        this.regoField = (TextView)findViewById(R.id.add_vehicle_item_field_rego);
        this.regoExpiryField = (DateTimeSpinner)findViewById(R.id.add_vehicle_item_field_regoExpiry);
        this.stockField = (TextView)findViewById(R.id.add_vehicle_item_field_stock);
        this.vinField = (TextView)findViewById(R.id.add_vehicle_item_field_vin);
        this.makeField = (TextView)findViewById(R.id.add_vehicle_item_field_make);
        this.modelField = (TextView)findViewById(R.id.add_vehicle_item_field_model);
        this.yearField = (TextView)findViewById(R.id.add_vehicle_item_field_year);
        this.colorField = (TextView)findViewById(R.id.add_vehicle_item_field_color);
		
        this.vehicleListAdapter = new VehicleListAdapter(false);        
        
        final UserProfile loggedInUser = UserProfile.loadLoggedInUser();
        final HashMap params = new HashMap(0);
        // An empty parameter map is sent, so the request is scoped only by the logged-in user and
        // dealershipId; AddVehicleMakesCallback gets this activity as both of its arguments.
        ApiRequest carListRequest = new ApiRequest("queryCars", App.instance.dataStore.getBaseUrl(), params, loggedInUser, dealershipId);
        AddVehicleMakesCallback carListCallback = new AddVehicleMakesCallback(this, this);
        this.pendingRequests.add(carListRequest);
        carListRequest.execute(carListCallback);
        
        // Stock, make, model and color are the required fields; rego and VIN have no validator and
        // may be sent empty.
        FormValidator.attachRequiredValidator(this.findViewById(R.id.add_vehicle_item_field_stock));
        FormValidator.attachRequiredValidator(this.findViewById(R.id.add_vehicle_item_field_make));
        FormValidator.attachRequiredValidator(this.findViewById(R.id.add_vehicle_item_field_model));
        FormValidator.attachRequiredValidator(this.findViewById(R.id.add_vehicle_item_field_color));
        // Year is checked through its own focus listener instead of the required-field validator,
        // and the color field gets an editor action listener built on this activity.
        this.findViewById(R.id.add_vehicle_item_field_year).setOnFocusChangeListener(new AddVehicleFocusListener(this));
        ((EditText)this.findViewById(R.id.add_vehicle_item_field_color)).setOnEditorActionListener(new AddVehicleEditorActionListener(this));
        
        ((Button)this.findViewById(R.id.add_vehicle_button)).setOnClickListener(new Button.OnClickListener() {
            
            @Override
			public void onClick(final View v) {
                
                AppUtils.hideKeyboard(ActivityAddVehicle.this);
                // Each field is validated in its own call rather than in one chained condition, so
                // every invalid field gets marked even after an earlier one has failed.
                boolean formValid = FormValidator.validateRequiredById(R.id.add_vehicle_item_field_stock, ActivityAddVehicle.this);
                
                if (!FormValidator.validateRequiredById(R.id.add_vehicle_item_field_make, ActivityAddVehicle.this)) {
                    formValid = false;
                }
                if (!FormValidator.validateRequiredById(R.id.add_vehicle_item_field_model, ActivityAddVehicle.this)) {
                    formValid = false;
                }
                if (!FormValidator.validateRequiredById(R.id.add_vehicle_item_field_color, ActivityAddVehicle.this)) {
                    formValid = false;
                }
                if (!ActivityAddVehicle.this.isYearValid()) {
                	formValid = false;
                }
                
                if (!formValid) {
                    AppUtils.showInvalidFieldsError(ActivityAddVehicle.this);
                }
                
                if (formValid) {
                	String rego = ActivityAddVehicle.this.regoField.getText().toString();
                	// The spinner's time is sent as a yyyy-MM-dd string, so its time-of-day part
                	// is dropped.
                	String regoExpiry = AppUtils.formatDate(ActivityAddVehicle.this.regoExpiryField.getTime(), "yyyy-MM-dd");
                    String stock = ActivityAddVehicle.this.stockField.getText().toString();
                    String vin = ActivityAddVehicle.this.vinField.getText().toString();
                    String make = ActivityAddVehicle.this.makeField.getText().toString();
                    String model = ActivityAddVehicle.this.modelField.getText().toString();
                    String sYear = ActivityAddVehicle.this.yearField.getText().toString();
                    // This point is reached only when isYearValid passed, so the year text has
                    // exactly four characters and the zero fallback for an empty year is not
                    // taken.
                    int year = ((sYear.length() > 0) ? Integer.parseInt(sYear) : 0);
                    String color = ActivityAddVehicle.this.colorField.getText().toString();
                    
                    HashMap params = new HashMap(0);
                    params.put("regoExpiry",regoExpiry);
                    params.put("rego", rego);
                    params.put("stockNumber", stock);
                    params.put("vin", vin);
                    params.put("make", make);
                    params.put("model", model);
                    params.put("year", year);
                    params.put("color", color);
                    // isEnquiryOnly is always false from this screen.
                    params.put("isEnquiryOnly", false);
                    
                    ApiRequest request = new ApiRequest("createCar", App.instance.dataStore.getBaseUrl(), params, UserProfile.loadLoggedInUser(), dealershipId);
                    // The save callback is handed the same entered values that went into the
                    // request map.
                    AddVehicleSaveCallback dataCallback = new AddVehicleSaveCallback(ActivityAddVehicle.this, ActivityAddVehicle.this, rego, stock, vin, make, model, year, color);
                    ActivityAddVehicle.this.pendingRequests.add(request);
                    request.execute(dataCallback);
                    
                } 
                
                return;
            }
        });
        
        return;
    }

    /**
     * Accepts only a four-character year from 1900 through ten years past the current calendar
     * year, inclusive. With current year C, 1900 and C+10 pass while 1899 and C+11 fail. A pass
     * restores the normal edit-text background and a fail sets the highlighted one, so each call
     * also updates the field's look.
     */
    public final boolean isYearValid() {
        final TextView year = (TextView)findViewById(R.id.add_vehicle_item_field_year);
    	if(year.getText().toString().length() == 4) {
    		final int y = Integer.parseInt(year.getText().toString());
    		final int c = Calendar.getInstance().get(Calendar.YEAR);
    		if(y >= 1900 && y <= (c + 10)) {
                FormValidator.applyEditTextBackground(year);
    			return true;
    		}
    	}
        year.setBackgroundResource(R.drawable.edit_text_highlighted_holo_light);
    	return false;
    }

}
