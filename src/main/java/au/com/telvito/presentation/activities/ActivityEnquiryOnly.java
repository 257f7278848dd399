/*
 * An enquiry-only variant of the start-drive flow, moving through five pages: vehicle selection,
 * adding a non-stock vehicle, consents, customer details and a completion page. onOptionsLoaded
 * inflates the layout, resolves the dealership and its enquiry settings, wires fields and buttons,
 * and requests the activity options with drive type 4. Each page change runs refreshPage, which
 * shows the button bar paired with the page and resets per-page state. onClick creates a non-stock
 * car through createCar, advances past the validated customer step, and sends createEnquiry as a
 * multipart body, guarded by submitState so repeat taps are ignored while one submit is in flight.
 * getDriveType reports 4 for a stock car and 5 otherwise.
 */
package au.com.telvito.presentation.activities;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.telvito.App;
import au.com.telvito.R;

import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;

import app.callbacks.DriverAddressWatcher;
import app.callbacks.EnquiryOnlyAddVehicleCallback;
import app.callbacks.EnquiryOnlyResponseHandler;
import app.callbacks.EnquiryOnlySubmitCallback;
import app.core.CaptureRequirements;
import app.core.UserProfile;
import app.forms.FormValidator;
import app.forms.RequiredFocusListener;
import app.network.ApiRequest;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.FormViews;
import app.selection.TradePlateState;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityEnquiryOnly extends ActivityStartDrive {
	/**
	 * Parallel to pageButtonBarIds: the page at index i uses the button bar at the same index, so
	 * a new page needs entries at matching positions in both arrays.
	 */
	public static final int			pageContainerIds[]			= new int[] {
			R.id.vehicle_select_container,
			R.id.enquiryonly_add_container,
			R.id.consents_container,
			R.id.driver_container,
			R.id.enquiryonly_complete_container,
	};
	
	public static final int			pageButtonBarIds[]			= new int[] {
			R.id.enquiryonly_empty_buttonbar,
			R.id.enquiryonly_add_buttonbar,
			R.id.enquiryonly_privacy_consent_buttonbar,
			R.id.enquiryonly_customer_buttonbar,
			R.id.enquiryonly_complete_buttonbar,
	};

	public TradePlateState.EnquirySubmitState submitState;

	@Override
	public final void refreshPage(View currentPage) {
		int newPage = currentPage.getId();

		// Linear search for the shown page's index; for example driver_container gives 3, which
		// selects enquiryonly_customer_buttonbar.
		int newIndex = -1;
		for(int i = 0; i < pageContainerIds.length; ++i) {
			if(pageContainerIds[i] == newPage) {
				newIndex = i;
				break;
			}
		}

		// An unknown page is logged and the method returns, leaving the button bars and per-page
		// state unchanged.
		if(newIndex < 0) {
			DebugLog.logWarningFormat(TAG, "page %d not found in our pre-defined list", newPage);
			return;
		}

		{ // switch to appropriate button bar
			ViewGroup buttonBar = (ViewGroup) this.findViewById(R.id.enquiryonly_button_bar);
			// Every bar is hidden first so only the one matching the new page stays visible.
			for(int i = 0; i < buttonBar.getChildCount(); ++i) {
				buttonBar.getChildAt(i).setVisibility(View.INVISIBLE);
			}

			View newButtonBar = buttonBar.findViewById(pageButtonBarIds[newIndex]);
			newButtonBar.bringToFront();
			newButtonBar.setVisibility(View.VISIBLE);

			((View)this.findViewById(R.id.actionbar_righticon)).setVisibility(View.INVISIBLE);
		}

		switch(newPage) {
		case R.id.vehicle_select_container:
			// Returning to vehicle selection releases the selection lock so another vehicle can be
			// picked.
			selectionLock.submitting = false;
			break;
		case R.id.driver_container:
			updateDriverFieldVisibility();
			break;
		case R.id.enquiryonly_complete_container:
			int iconImage = R.drawable.ic_completed_enquiry_stock;
			int textResource = R.string.enquiryonly_stock;
			// A null car and status 6 both take the non-stock icon and text. getDriveType
			// uses the same test, so keep the two in step.
			boolean stockCar = car != null && car.status != 6;
			if (!stockCar)
			{
				iconImage = R.drawable.ic_completed_enquiry_non_stock;
				textResource = R.string.enquiryonly_non_stock;
			}

			((ImageView) this.findViewById(R.id.img_enquiryonly_complete)).setImageResource(iconImage);
			((TextView) this.findViewById(R.id.txt_enquiryonly_complete)).setText(textResource);
			// Reaching the completion page clears the submit flag, so the home button there can
			// send the enquiry.
			submitState.submitting = false;
			break;
		}
	}
	
	 @Override
	 public final void setupAddVehicleFields() {
		FormValidator.attachRequiredValidator(findViewById(R.id.add_vehicle_item_field_make));
		FormValidator.attachRequiredValidator(findViewById(R.id.add_vehicle_item_field_model));

		// The year is checked only when the field loses focus, not on each keystroke.
		findViewById(R.id.add_vehicle_item_field_year).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					return;
				}
				validateYear();
			}
		});
		
		EditText color = (EditText) findViewById(R.id.add_vehicle_item_field_color);
		// The editor action on the last field presses the Next button; returning false keeps the
		// default editor handling as well.
		color.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				findViewById(R.id.enquiryonly_add_next_btn).performClick();
				return false;
			}
		});
	 }

	 @Override
	 public final void setupDriverFields() {
		 additionalDriverFieldsContainer = (LinearLayout) findViewById(R.id.llAdditionalDriverFieldsContainer);
		 
		 View driverContainer = findViewById(R.id.driver_container);
		 driverContainer.setTag(getString(R.string.enquiryonly_customer_title));

		 // Each photo button and its image view share one request code (1001 for the front, 1002
		 // for the back), so tapping either starts the same capture.
		 bindPhotoButton(R.id.driver_photo_front_button, 1001);
		 bindPhotoButton(R.id.driver_photo_front, 1001);
		 bindPhotoButton(R.id.driver_photo_back_button, 1002);
		 bindPhotoButton(R.id.driver_photo_back, 1002);
		 bindPhotoButton(R.id.btDriverDocumentsAdd, 9003);

		 EditText licenceNumberField = (EditText) findViewById(R.id.driver_field_text_licence_number);
		 View firstNameField = findViewById(R.id.driver_field_text_firstname);
		 View lastNameField = findViewById(R.id.driver_field_text_lastname);
		 View emailField = findViewById(R.id.driver_field_text_email);
		 EditText phoneField = (EditText) findViewById(R.id.driver_field_text_phone);
		 EditText postcodeField = (EditText) findViewById(R.id.driver_field_text_postcode);

		 EditText unit = (EditText) findViewById(R.id.driver_field_text_unit);
		 EditText streetNumber = (EditText) findViewById(R.id.driver_field_text_streetNumber);
		 EditText streetName = (EditText) findViewById(R.id.driver_field_text_streetName);
		 EditText suburb = (EditText) findViewById(R.id.driver_field_text_suburb);
		 EditText city = (EditText) findViewById(R.id.driver_field_text_city);
		 EditText state = (EditText) findViewById(R.id.driver_field_text_state);
		 EditText country = (EditText) findViewById(R.id.driver_field_text_country);

		 FormValidator.attachRequiredValidator(licenceNumberField);
		 FormValidator.attachRequiredValidator(firstNameField);
		 FormValidator.attachRequiredValidator(lastNameField);
		 FormValidator.attachEmailValidator(emailField, false);
		 FormValidator.attachPhoneValidator(phoneField, false);
		 // The postcode uses a RequiredFocusListener instead of a FormValidator validator.
		 postcodeField.setOnFocusChangeListener(new RequiredFocusListener(true) );

		 // Each address field, postcode included, gets its own watcher bound to this activity, so
		 // an edit in any part of the address reaches the activity.
		 unit.addTextChangedListener(new DriverAddressWatcher(this));
		 streetNumber.addTextChangedListener(new DriverAddressWatcher(this));
		 streetName.addTextChangedListener(new DriverAddressWatcher(this));
		 suburb.addTextChangedListener(new DriverAddressWatcher(this));
		 city.addTextChangedListener(new DriverAddressWatcher(this));
		 state.addTextChangedListener(new DriverAddressWatcher(this));
		 country.addTextChangedListener(new DriverAddressWatcher(this));
		 postcodeField.addTextChangedListener(new DriverAddressWatcher(this));

		 // The editor action only hides the keyboard; returning false leaves the default action in
		 // place.
		 phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			 @Override
			 public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				 AppUtils.hideKeyboard(ActivityEnquiryOnly.this);
				 return false;
			 }
		 });

		 // Runs after every field has its validators and watchers.
		 setupLeadSources();
		 setupRecentCustomerField();
		 loadDriverDetails();
	 }

	@Override
	public final void installFootbarLayoutListener() {
		ViewTreeObserver observer = AppUtils.getContentView(this)
				.getViewTreeObserver();
		if(observer.isAlive()) {
			// The listener stays registered and runs on every layout pass; the flag below limits
			// the resizing to the first pass.
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				// keep track if we have done the positioning already
				// to prevent running layout processor multiple times
				boolean positioned = false;

				@Override
				public void onGlobalLayout() {
					View footer = findViewById(R.id.enquiryonly_footbar);
					// bringToFront asks for another layout pass: only when not in front yet
					ViewGroup bar = (ViewGroup) footer.getParent();
					// The footer is moved only when it is not already the last child, which avoids
					// requesting a new layout pass each time.
					if (bar.getChildAt(bar.getChildCount() - 1) != footer) footer.bringToFront();

					if(!positioned) {
						// resize the flipper to fit between the header and footer
						int headerHeight = findViewById(
								R.id.actionbar_container)
								.getHeight();
						int footerHeight = footer.findViewById(R.id.enquiryonly_indicator)
								.getHeight();
						// The bottom margin is the indicator height plus half the button bar
						// height; for example an indicator of 40px and a bar of 120px give 100px.
						int footBarHeight = footer.findViewById(R.id.enquiryonly_button_bar)
								.getHeight()/2;
						footerHeight += footBarHeight;

						ViewGroup.MarginLayoutParams layoutParams =
								(ViewGroup.MarginLayoutParams) getPageFlipper()
										.getLayoutParams();
						// The page flipper sits below the header and above that part of the
						// footer.
						layoutParams.setMargins(0, headerHeight,
								0, footerHeight);
						getPageFlipper().setLayoutParams(layoutParams);

						// adjust for non-fitting scroll view content
						footBarHeight = footer.findViewById(R.id.enquiryonly_button_bar)
								.getHeight()/2;
						View space = findViewById(R.id.footbar_space);
						if(space != null) {
							space.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									footBarHeight));
						}
						positioned = true;
					}
				}
			});
		}
	}
	
	@Override
	 public final boolean validateAddVehicle() {
		AppUtils.hideKeyboard(this);
		
		boolean valid = true;
		
		// Each check is the left operand of &&, so all three fields are validated and marked even
		// when an earlier one fails.
		valid = FormValidator.validateRequiredById(R.id.add_vehicle_item_field_make, this) && valid;
		valid = FormValidator.validateRequiredById(R.id.add_vehicle_item_field_model, this) && valid;
		valid = validateYear() && valid;
		
		if(!valid) {
			AppUtils.showInvalidFieldsError(this);
		}
		
		return valid;
	 }

	 @Override
	 public final boolean validateYear() {
		 TextView yearField = (TextView) findViewById(R.id.add_vehicle_item_field_year);
		 String text = yearField.getText().toString();
		 // An empty year is accepted and its background is reset; any other text goes through the
		 // base class's year rules.
		 if (text.length() == 0) {
			FormValidator.applyEditTextBackground(yearField);
			return true;
		 }
		 return super.validateYear();
	 }
	 
	 @Override
	 public final CaptureRequirements resolveStartOptions(UserProfile.Dealership forDealership)
	 {
		 // A known dealership supplies its enquiry settings; only a null dealership falls back to
		 // the base resolution.
		 if (forDealership != null) {
			 return forDealership.enquirySettings;
		 }
		 return super.resolveStartOptions(forDealership);
	 }
	 
	 @Override
	 public final void onOptionsLoaded(boolean success) {
			// The layout is inflated here, so every findViewById call below depends on this line
			// running first.
			setContentView(R.layout.activity_enquiry_only);

		 	final UserProfile profile = UserProfile.loadLoggedInUser();
		 	// The dealership must exist in the logged-in profile, because cameraMode and
		 	// disableCarManagement are read from it without a null check; cameraMode 1 turns on
		 	// the document scanner.
		 	dealership = profile.findDealership(dealershipId);
			driveSettings = resolveStartOptions(dealership);
			useDocumentScanner = dealership.cameraMode == 1;
			// A new submit state starts with no submit in flight.
			submitState = new TradePlateState.EnquirySubmitState();
			leadSources = new ArrayList<>();
			
			findViewById(R.id.actionbar_lefticon).setOnClickListener(this);
			findViewById(R.id.actionbar_righticon).setOnClickListener(this);

			TextView actionTitle = (TextView) findViewById(
					R.id.actionbar_title);
			if (actionTitle != null)
			{
				actionTitle.setText("");
			}

			installFootbarLayoutListener();

			bindButtonClicks((ViewGroup) AppUtils.getContentView(this));
			setupDriverFields();

			HashMap<String,Object> optionParams = new HashMap<>();
			// Options are requested for drive type 4, the same value getDriveType returns for a
			// stock car; the handler also receives the success flag passed in.
			optionParams.put("driveType", 4);
			ApiRequest request = new ApiRequest("getCreateActivityOptions",
					App.instance.dataStore.getBaseUrl(), optionParams,
					UserProfile.loadLoggedInUser(), dealershipId);
			startRequest(request,
					new EnquiryOnlyResponseHandler(this, success));


			Button addNonStockButton = (Button) findViewById(R.id.vehicle_select_add_button);
			// Adding a non-stock vehicle is disabled for dealerships that have car management
			// disabled.
			addNonStockButton.setEnabled(!dealership.disableCarManagement);
			addNonStockButton.setText(R.string.vehicle_select_non_stock_enquiry);
			returnToPreviousPage();
	 }

	 @Override
	 public void onClick(View view) {
		 DebugLog.logDebugFormat(TAG, "View %x onClicked", view.getId());

		 switch(view.getId())
		 {
			 case R.id.actionbar_lefticon:
				 onBackPressed();
				 break;
			 case R.id.enquiryonly_consents_next_btn:
				 validateConsentsAndContinue();
				 break;
			 case R.id.vehicle_select_add_button:
				 setupVehicleAutoComplete();
				 showPage(R.id.enquiryonly_add_container, false);
				 break;
			 case R.id.enquiryonly_add_next_btn:
				 if (validateAddVehicle()) {
					 String make = ((TextView) findViewById(R.id.add_vehicle_item_field_make)).getText().toString();
					 String model = ((TextView) findViewById(R.id.add_vehicle_item_field_model)).getText().toString();
					 String yearString = ((TextView) findViewById(R.id.add_vehicle_item_field_year)).getText().toString();
					 // validateAddVehicle has already accepted the year, so the text is either
					 // empty (sent as 0) or passed the base year check before being parsed.
					 int year = yearString.length() > 0? Integer.parseInt(yearString) : 0;
					 String colour = ((TextView) findViewById(R.id.add_vehicle_item_field_color)).getText().toString();

					 final HashMap<String,Object> params = new HashMap<>();
					 params.put("make", make);
					 params.put("model", model);
					 params.put("year", year);
					 params.put("color", colour);
					 params.put("isEnquiryOnly", true);
					 ApiRequest request = new ApiRequest("createCar",
							 App.instance.dataStore.getBaseUrl(),
							 params,
							 UserProfile.loadLoggedInUser(), dealershipId);
					 // The callback gets both the values sent and the four input fields, so it can
					 // act on them once the car is created.
					 request.execute(new EnquiryOnlyAddVehicleCallback(this, this, make, model, year, colour,
							 (TextView) findViewById(R.id.add_vehicle_item_field_make),
							 (TextView) findViewById(R.id.add_vehicle_item_field_model),
							 (TextView) findViewById(R.id.add_vehicle_item_field_year),
							 (TextView) findViewById(R.id.add_vehicle_item_field_color)));
				 }
				 break;
			 case R.id.enquiryonly_customer_next_btn:
				 // The completion page is shown only after the customer step validates.
				 if (validateDriverStep()) {
					 showPage(R.id.enquiryonly_complete_container, false);
				 }
				 break;
			 case R.id.enquiryonly_home_btn:
				 // A second tap while submitting is ignored; with no submit state the request goes
				 // out unguarded.
				 if (submitState == null || !submitState.submitting) {
					 if (submitState != null)
					 {
						 submitState.submitting = true;
					 }

					 UserProfile profile = UserProfile.loadLoggedInUser();
					 HashMap<String,Object> params = new HashMap<>();
					 params.put("auth_token", profile.authToken);
					 params.put("auth_idUser", profile.userId);
					 params.put("idDealership", dealershipId);
					 // Uses the selected car's id, or carId when no car object is set.
					 params.put("idCar", car == null? carId : car.carId);
					 params.put("acceptedConsents", getAcceptedConsentsString());
					 // Keys from buildDriverFields replace any same-named keys already in the map,
					 // since putAll overwrites.
					 params.putAll(buildDriverFields());
					 params.put("additionalDriveInfoFieldsValues", FormViews.collectValues(additionalDriverFieldsContainer, requirements));

					 // Unlike the other requests here, this one sends a prebuilt multipart body,
					 // which is why the auth token, user id and dealership id are placed in the
					 // parameters explicitly.
					 MultipartEntityBuilder requestBuilder = buildMultipartBody(params);

					 new ApiRequest("createEnquiry", App.instance.dataStore.getBaseUrl(), requestBuilder.build())
							 .execute(new EnquiryOnlySubmitCallback(this, this));
				 }
				 break;
			 default:
				 break;
		 }
	 }

	@Override
	public final void updateScreenName() {
		screenName = "Enquiry Only";
	}

	@Override
	public final int getDriveType() {
		// A null car or status 6 gives 5; any other status gives 4, for example status 1 returns
		// 4. refreshPage uses the same test to pick the completion icon and text.
		boolean stockCar = car != null && car.status != 6;
		return stockCar ? 4 : 5;
	}
}
