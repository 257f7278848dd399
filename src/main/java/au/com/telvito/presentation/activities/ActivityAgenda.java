/*
 * Shows a dealership's test-drive or loan agenda, chosen by the intent's purpose extra, in two
 * expandable lists of which only one is visible at a time: bookings and vehicle availability.
 * onCreate sets the dealership, a two-week date window, the filter dialog and both adapters, and
 * onResume calls reloadAgenda to send a QueryAgenda request. Results come back through
 * AgendaLoader into onAgendaLoaded, the append methods and onAvailableVehiclesLoaded, which refill
 * the adapters and re-run their filters. The reload button, date picker and dealer picker change
 * the window or dealership and query again, while a filter choice changes only the filter state.
 */
package au.com.telvito.presentation.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.adapters.AgendaListAdapter;
import app.base.BaseActivity;
import app.base.Named;
import app.callbacks.AgendaBookingClickListener;
import app.callbacks.AgendaChoiceListener;
import app.callbacks.AgendaDialogCallback;
import app.callbacks.AgendaEditorActionListener;
import app.callbacks.AgendaForwardClickListener;
import app.callbacks.AgendaSecondDateClickListener;
import app.callbacks.DialogOpenListener;
import app.core.DayActivities;
import app.core.UserProfile;
import dialogs.DatePickerFragment;
import app.network.AgendaCarLoadCallback;
import app.network.AgendaLoadCallback;
import app.network.AgendaLoader;
import app.network.ApiRequest;
import app.network.BookableCarsLoadCallback;
import app.network.BookableCarsPresenter;
import session.PreferencesCleaner;
import app.util.AppUtils;
import app.util.DialogHelper;
import app.util.DriveBundles;
import app.util.IntArrayUtils;

import au.com.telvito.App;
import au.com.telvito.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityAgenda extends BaseActivity implements View.OnClickListener, AgendaListAdapter.GroupAddListener, AgendaLoader.AgendaCallbacks, DatePickerFragment.DatePickerListener, Named, PreferencesCleaner.SessionErrorListener {

	public static final int DEFAULT_DRIVE_TYPE = 0;
	
    /**
     * Current filter code, 1 to 6, matching the labels set in applyFilter; the constructor starts
     * it at 1 and onCreate changes it to 4 for the loan purpose.
     */
    public int filterState;
    public long dealershipId;
    public String dealershipName;
    /**
     * onCreate sets this to the end of the day two weeks from now, the same as toCalendar, and the
     * reload button uses it as the end of the availability range.
     */
    public Calendar fromCalendar;
    /**
     * End of the agenda range. reloadAgenda reads it and moves it to the end of its day, while the
     * reload button and onDateSet set it two weeks past their new start.
     */
    public Calendar toCalendar;

    public AgendaListAdapter testDriveAdapter;
    public ExpandableListView agendaList;
    public AgendaListAdapter availabilityAdapter;
    public ExpandableListView availabilityList;
    public TextView vehicleTypeLabel;
    public AgendaLoader agendaLoader;
    /**
     * Sent as driveType with every agenda and availability query; it comes from the drive_type
     * extra, or is 1 when the extra is absent.
     */
    public int driveType;
    public TextView searchBox;
    public Button filterButton;

	/**
	 * setAvailabilityMode shows this only while it is non-null and neither a make nor a model is
	 * chosen.
	 */
	public Dialog noSelectionDialog;

	/**
	 * loadAvailability sends nothing unless both carMake and carModel are non-empty.
	 */
	public String carMake;

	public String carModel;
    
    public ActivityAgenda() {
        super();
        this.filterState = 1;
        return;
    }

    @Override
	public final void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.activity_agenda);
        
        final Intent intent = this.getIntent();
        
        // The loan calendar starts on filter 4 instead of the constructor's 1.
        if ("purpose_loancal".equals(this.getName())) {
            this.filterState = 4;
        }
        
        // An explicit dealership_id extra wins over the logged-in user's current dealership, and a
        // missing or empty name is filled from the user in the same way.
        this.dealershipId = intent.getLongExtra("dealership_id", UserProfile.loadLoggedInUser().currentDealershipId);
        this.dealershipName = intent.getStringExtra("selectedDealershipName");
        if (TextUtils.isEmpty(this.dealershipName))
        	this.dealershipName = UserProfile.loadLoggedInUser().getCurrentDealershipName();
        DialogHelper.setActionBarSubtitle(this, this.dealershipName);
        
        this.agendaLoader = new AgendaLoader(this);
        
        this.driveType = intent.getIntExtra("drive_type", 1);
            
        // Both bounds start at the end of today plus two weeks. reloadAgenda takes the start of
        // today as its start, so the first query covers today through the end of the day fourteen
        // days ahead.
        toCalendar = Calendar.getInstance();
        AppUtils.setEndOfDay(toCalendar);
        toCalendar.add(Calendar.WEEK_OF_YEAR, 2);
        
    	fromCalendar = Calendar.getInstance();
        AppUtils.setEndOfDay(fromCalendar);
    	fromCalendar.add(Calendar.WEEK_OF_YEAR, 2);
        
        String actionbarTitle;
        // Any purpose other than purpose_testcal falls through the default label into the loan
        // case. The purpose extra must be present, because a switch on a null String throws
        // NullPointerException.
        switch (this.getName()) {
            default:
            case "purpose_loancal":
                actionbarTitle = this.getResources().getString(R.string.agenda_loancal_heading);
                break;
            case "purpose_testcal":
                actionbarTitle = this.getResources().getString(R.string.agenda_testcal_heading);
                break;
        }
        final TextView actionbarTitleField = (TextView)this.findViewById(R.id.actionbar_title);
        if (null != actionbarTitleField) {
            // 8 and 0 are View.GONE and View.VISIBLE, so an empty title hides the field.
            actionbarTitleField.setVisibility((TextUtils.isEmpty(actionbarTitle) ? 8 : 0));
            actionbarTitleField.setText(actionbarTitle);
        }
        
        final View dealerPicker = findViewById(R.id.actionbar_righticon);
        dealerPicker.setOnClickListener(this);
        
        final View loadFromDate = findViewById(R.id.actionbar_reload);
        loadFromDate.setOnClickListener(this);
        
        this.vehicleTypeLabel = (TextView) findViewById(R.id.vehicle_type);
        
        this.searchBox = (TextView) findViewById(R.id.search_box);
        
        searchBox.setOnEditorActionListener(new AgendaEditorActionListener(this));
        
        AlertDialog.Builder noSelection = new AlertDialog.Builder(this); 
        AgendaDialogCallback agendaDialogCallback = new AgendaDialogCallback(this, noSelection);
        
        BookableCarsPresenter presenter = new BookableCarsPresenter(this, agendaDialogCallback);
        // Bookable cars are requested only for a positive dealership id, and the result goes to
        // the presenter built around agendaDialogCallback.
        if (this.dealershipId > 0L) {
            final UserProfile currentUser = UserProfile.loadLoggedInUser();
            HashMap bookableParams = new HashMap();
            ApiRequest bookableRequest = new ApiRequest("GetBookableCars", App.instance.dataStore.getBaseUrl(), bookableParams, currentUser, this.dealershipId);
            bookableRequest.execute(new BookableCarsLoadCallback(presenter, presenter.context));
        }
        
        int chosenFilterArray = 0;
        switch (this.getName()) {
            default:
            case "purpose_loancal":
            	chosenFilterArray = R.array.agenda_loan_filters;
                break;
            case "purpose_testcal":
            	chosenFilterArray = R.array.agenda_test_drive_filters;
                break;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // The filter items come from a string array picked by purpose, and the choice listener is
        // given the same array id.
        dialogBuilder.setItems(chosenFilterArray, new AgendaChoiceListener(this, chosenFilterArray));
        final AlertDialog filterDialog = dialogBuilder.create();
        
        this.filterButton = ((Button)this.findViewById(R.id.filter_button));
        filterButton.setOnClickListener(new DialogOpenListener(filterDialog));
        
        final UserProfile loggedInUser = UserProfile.loadLoggedInUser();
        // The dealer picker is visible only when the user has more than one dealership.
        findViewById(R.id.actionbar_righticon).setVisibility((loggedInUser.dealerships.size() > 1) ? 0 : 8);
        
        this.testDriveAdapter = new AgendaListAdapter(this);
        this.agendaList = (ExpandableListView)this.findViewById(R.id.agenda_list);
        this.agendaList.setAdapter(testDriveAdapter);
        this.agendaList.setGroupIndicator(null);
        this.agendaList.setOnChildClickListener(new AgendaBookingClickListener(this));
        
        // Only the agenda list registers a child-click handler for bookings, while each list gets
        // a load-more footer with its own click listener.
        this.addLoadMoreFooter(this.agendaList, new AgendaForwardClickListener(this));
        
        this.availabilityAdapter = new AgendaListAdapter(this);
        // purpose_availablecal marks this second adapter as the availability list.
        this.availabilityAdapter.purpose = "purpose_availablecal";
        this.availabilityList = (ExpandableListView)this.findViewById(R.id.agenda_list_vehicle_availability);
        this.availabilityList.setAdapter(availabilityAdapter);
        this.availabilityList.setGroupIndicator(null);
        this.addLoadMoreFooter(this.availabilityList, new AgendaSecondDateClickListener(this));
        return;
    }

	/**
	 * Availability mode hides the agenda list and search box, shows the availability list and
	 * vehicle type label, and opens noSelectionDialog when neither make nor model is set. The
	 * other mode reverses the visibility and shows no dialog.
	 */
	public final void setAvailabilityMode(final boolean availability) {
		if (availability) {
			agendaList.setVisibility(View.GONE);
			searchBox.setVisibility(View.GONE);
			availabilityList.setVisibility(View.VISIBLE);
			vehicleTypeLabel.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(carMake) && TextUtils.isEmpty(carModel) && null != noSelectionDialog) {
				
				noSelectionDialog.show();
				
			}
			
		} else {
			agendaList.setVisibility(View.VISIBLE);  
			searchBox.setVisibility(View.VISIBLE);
			availabilityList.setVisibility(View.GONE);
			vehicleTypeLabel.setVisibility(View.GONE);
		}
	}

    @Override
    public final void onTestDriveSessionError(final int status) {
    	// Only status -10010 clears the stored preferences; any other status is ignored.
    	if (status == -10010)
    		new PreferencesCleaner().clear(this);
        return;
    }

	/**
	 * Call this when agenda list has been successfully loaded from server.
	 * @param groups New agenda data to append.
	 */
	@Override
	public final void appendTestDriveItems(ArrayList groups) {
        // Appends rather than replaces, then re-runs the adapter's stored text and mode filter so
        // the new groups obey it before the list redraws.
        final AgendaListAdapter adapter = this.testDriveAdapter;
        adapter.groups.size();
        adapter.groups.addAll(groups);
        adapter.applyFilter(adapter.filterText, adapter.filterMode);
        adapter.notifyDataSetChanged();
        this.agendaList.invalidateViews();
		return;
	}



	/**
	 * Call when we have successfully loaded dealership list.
	 */
	@Override
	public final void onDealershipsLoaded(JSONObject jsonObject) {
    	// A missing or empty dealerships array clears the agenda, logs the user out and returns to
    	// the login screen.
    	final JSONArray dArr = AppUtils.optJSONArray(jsonObject, "dealerships");
    	if (null != dArr && dArr.length() > 0) {
    		
        	final UserProfile loggedInUser = UserProfile.loadLoggedInUser();
            

    		ArrayList<UserProfile.Dealership> dealerships = new ArrayList<UserProfile.Dealership>();
    		for (int i=0; i<dArr.length(); i++) {
            	// Entries for which Dealership.parse returns null are skipped.
            	final UserProfile.Dealership d = UserProfile.Dealership.parse(AppUtils.getJSONObjectAt(dArr, i));
            	if (null != d)
            		dealerships.add(d);
            }
            
            // Now, we have to detect what's changed
            
            ArrayList noLongerExists = new ArrayList(loggedInUser.dealerships);
            // Matching is by id. Each server entry that finds a stored one removes that entry from
            // noLongerExists, and sets anyUpdated when equals differs; unmatched entries go to
            // notPreviouslyKnown. For stored ids {1, 2} and server ids {2, 3}, noLongerExists ends
            // as {1} and notPreviouslyKnown as {3}.
            ArrayList notPreviouslyKnown = new ArrayList();
            boolean anyUpdated = false;
            for (UserProfile.Dealership d: dealerships) {
            	boolean existing = false;
            	for (UserProfile.Dealership existd : loggedInUser.dealerships) {
            		if (d.id == existd.id) {
            			noLongerExists.remove(existd);
            			existing = true;
            			if (! d.equals(existd))
            				anyUpdated = true;
            			break;
            		}
            	}
            	if (!existing) {
            		notPreviouslyKnown.add(d);
            	}
            }
            
            // When nothing was added, removed or changed, the stored profile is left untouched and
            // the picker visibility is not recomputed.
            if (noLongerExists.size() <= 0 && notPreviouslyKnown.size() <= 0 && !anyUpdated)
            	return;
            
			long currentDealership = loggedInUser.currentDealershipId;
            loggedInUser.setDealerships(dealerships);
            long updatedId = loggedInUser.currentDealershipId;
            // The agenda is reloaded for the new dealership only if setDealerships changed the
            // current id or left it at -1.
            if ( currentDealership != updatedId || updatedId == -1) {
            	this.dealershipId = updatedId;
            	this.dealershipName = loggedInUser.getCurrentDealershipName();
            	DialogHelper.setActionBarSubtitle(this, this.dealershipName);
            	reloadAgenda();
            }
    		View button = findViewById(R.id.actionbar_righticon);
    		button.setVisibility(loggedInUser.dealerships.size() > 1 ? View.VISIBLE : View.GONE);
    	} else {
        	testDriveAdapter.groups.clear();
        	testDriveAdapter.notifyDataSetChanged();
        	UserProfile.logout();
        	AppUtils.navigateTo(this, ActivityLogin.class);
    	}
        
    	
	}


	@Override
	public final void onAvailableVehiclesLoaded(ArrayList data) {
        // The server data replaces the groups and is filtered once. It is then cut down to days
        // with at least one available car, whose activity lists are emptied so only the day rows
        // remain, and filtered again.
        final AgendaListAdapter adapter = this.availabilityAdapter;
        adapter.groups = data;
        adapter.applyFilter(adapter.filterText, adapter.filterMode);
        adapter.notifyDataSetChanged();
        
        // Keep only the dates that have something available, without their entries
        ArrayList<DayActivities> nonEmptyDays = new ArrayList<DayActivities>();
        for (DayActivities day : adapter.groups) {
        	if (day.availableCars.intValue() > 0) {
        		day.activities = day.activityView = Collections.emptyList();
        		nonEmptyDays.add(day);
        	}
        }
        adapter.groups = nonEmptyDays;
        adapter.applyFilter(adapter.filterText, adapter.filterMode);
        adapter.notifyDataSetChanged();
        
        this.availabilityList.invalidate();
	}



	@Override
	public final void onAddClick(DayActivities day) {
		// The day's dateStamp must parse as yyyy-MM-dd HH:mm:ss; a stamp that fails to parse ends
		// the method without opening a booking.
		String dateStamp = day.dateStamp;
		Calendar cal = Calendar.getInstance();
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		try {
			cal.setTime(format.parse(dateStamp));
		} catch (ParseException e) {
			cal = null;
			return;
		}

		Date today = Calendar.getInstance().getTime();
		Date startOfDay = today;
		
		final int endDayOfYear = cal.get(Calendar.DAY_OF_YEAR);
		final int todayDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// A day other than today books from 7:00:00 on that day, while today keeps the current
		// time as the start because the day-of-year values match.
		if(endDayOfYear != todayDayOfYear) {
			// Set start of day to 7:00
			cal.set(Calendar.HOUR_OF_DAY, 7);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			startOfDay = cal.getTime();
		}
		
		// The bundle carries this screen's purpose, dealership and start time, with null and zeros
		// for the remaining arguments, and opens ActivityBookingAdd.
		Bundle extras = DriveBundles.buildDriveBundle(false, getName(), this.dealershipId, this.dealershipName, startOfDay, null, 0, 0);
		
		AppUtils.startActivitySafe(this, ActivityBookingAdd.class, extras);
		
	}

	@Override
	public final void onAvailabilitySessionError(final int status) {
    	// Same status handling as onTestDriveSessionError, here for the availability request.
    	if (status == -10010)
    		new PreferencesCleaner().clear(this);
		return;
	}



	/**
	 * Call this when availability list has been successfully
	 * loaded from server.
	 * @param groups New available data to append.
	 */
	@Override
	public final void appendAvailabilityItems(ArrayList groups) {
        final AgendaListAdapter adapter = this.availabilityAdapter;
        adapter.groups.size();
        adapter.groups.addAll(groups);
        adapter.applyFilter(adapter.filterText, adapter.filterMode);
        adapter.notifyDataSetChanged();
        this.availabilityList.invalidateViews();
		return;
	}



	@Override
	public final void onDataCleared() {
		return;
	}


	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        long selectedDealershipId;
		// Only RESULT_OK with request code 1, the code the dealer picker is started with, changes
		// the dealership and reloads. A missing selectedDealershipId becomes -1.
		switch (resultCode) {
        case Activity.RESULT_OK:
            switch (requestCode) {
            case 1:
                selectedDealershipId = intent.getLongExtra("selectedDealershipId", -1);
                String selectedDealershipName = intent.getStringExtra("selectedDealershipName");
                this.dealershipId = selectedDealershipId;
                this.dealershipName = selectedDealershipName;
                DialogHelper.setActionBarSubtitle(this, selectedDealershipName);
                reloadAgenda();
            }
            break;
        	
        default:
        	return;
        }
    }

	@Override
	public final String getName() {
		// The purpose extra is read anew from the intent on each call.
		return this.getIntent().getStringExtra("purpose");
	}

	@Override
	public void onClick(View v) {
        switch(v.getId()){
        // Reload clears both lists, resets the agenda end to two weeks from now and reloads it. It
        // then queries availability from the start of today to the end of the day held in the
        // fromCalendar field.
        case R.id.actionbar_reload:
    		AgendaListAdapter adapter = (AgendaListAdapter) this.testDriveAdapter;
    		adapter.groups.clear();
    		adapter.notifyDataSetChanged();
    		
    		adapter = (AgendaListAdapter) this.availabilityAdapter;
    		adapter.groups.clear();
    		adapter.notifyDataSetChanged();
    		
    		toCalendar.setTime(Calendar.getInstance().getTime());
    		toCalendar.add(Calendar.WEEK_OF_YEAR, 2);
			reloadAgenda();
		    
		    final Calendar fromCalendar = Calendar.getInstance();
		    AppUtils.setStartOfDay(fromCalendar);
			final Calendar toCalendar = this.fromCalendar;
			AppUtils.setEndOfDay(toCalendar);
			this.loadAvailability(carMake, carModel, fromCalendar, toCalendar);
        	break;
        case R.id.actionbar_righticon:
            Bundle extras = new Bundle();
            extras.putBoolean("all_dealerships_option", true);
            UserProfile loggedInUser;
            // The required feature is 5 for the test-drive calendar and 9 for any other purpose;
            // without it a feature-disabled dialog is shown instead of the picker.
            final int filter = (("purpose_testcal".equals(this.getName())) ? 5 : 9);
            loggedInUser = UserProfile.loadLoggedInUser();
            int[] requiredFeatures = {filter};
            
            if(loggedInUser.hasAnyPermission(requiredFeatures)) {
                // A single dealership is passed as dealership_id with all_dealerships_option left
                // true; with several dealerships, the option is turned off.
                if (loggedInUser.dealerships.size() == 1) {
                    extras.putLong("dealership_id", loggedInUser.currentDealershipId);
                } else {
                    extras.putBoolean("all_dealerships_option", false);
                }
                final Intent intent = new Intent((Context)this, ActivitySelectDealer.class);
                extras.putIntArray("requiredFeatures", requiredFeatures);
                intent.putExtras(extras);
                // Request code 1 is the one onActivityResult looks for.
                this.startActivityForResult(intent, 1);
                this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            } else {
            	AlertDialog dialog = AppUtils.createOkDialog(this,
            		getResources().getString(R.string.dialog_feature_disabled_title),
            		getResources().getString(R.string.dialog_feature_disabled_message));
            	
            	dialog.show();
            }
            break;
        case R.id.jump_to_calendar:
        	DatePickerFragment newFragment = new DatePickerFragment();
        	// The chosen date comes back through onDateSet.
        	newFragment.show(getSupportFragmentManager(), "datepicker");
        	break;
        }
		
	}

	/**
	 * Always starts at the start of today and ends at the toCalendar field, which it moves to the
	 * end of its day. It then replaces the agenda list rather than appending to it.
	 */
	public final void reloadAgenda() {
		Calendar fromCalendar = Calendar.getInstance();
        AppUtils.setStartOfDay(fromCalendar);
        final Calendar toCalendar = this.toCalendar;
        AppUtils.setEndOfDay(toCalendar);
    	loadAgenda(fromCalendar, toCalendar, false);
	}

	public final void addLoadMoreFooter(final ExpandableListView expandableListView, View.OnClickListener agendaForwardClickListener) {
        // Load-more footer
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.feed_list_load_more, null);
        // The footer's load_more view carries the given listener, so each list gets its own
        // handler.
        expandableListView.addFooterView(header);
        ((TextView)header.findViewById(R.id.load_more)).setOnClickListener(agendaForwardClickListener);
		
	}
	
	/**
	 * Builds the QueryAgenda request from the current dealership, the drive type and the two
	 * timestamps. append is handed to AgendaLoadCallback, and reloadAgenda passes false.
	 */
	public final void loadAgenda(final Calendar fromCalendar, final Calendar toCalendar, final boolean append) {
		final AgendaLoader loader = this.agendaLoader;
		final long dealershipId = this.dealershipId;
		final int driveType = this.driveType;
		HashMap params = new HashMap();
		params.put("driveType", driveType);
		params.put("fromTimestamp", AppUtils.formatCalendarDateTime(fromCalendar));
		params.put("toTimestamp", AppUtils.formatCalendarDateTime(toCalendar));
		final UserProfile loggedInUser = UserProfile.loadLoggedInUser();
		ApiRequest request = new ApiRequest("QueryAgenda", App.instance.dataStore.getBaseUrl(), params, loggedInUser, dealershipId);
		request.execute(new AgendaLoadCallback(loader, loader.context, append));
	}
	
	public final void loadAvailability(final String make, final String model, final Calendar fromCalendar, Calendar toCalendar) {
		// Sends nothing unless both arguments are non-empty. The request itself carries the
		// carMake and carModel fields, which are what every caller here passes.
		if (!TextUtils.isEmpty(make) && !TextUtils.isEmpty(model)) {
			final AgendaLoader loader = this.agendaLoader;
			final long dealershipId = this.dealershipId;
			final int driveType = this.driveType;
			HashMap params = new HashMap();
			params.put("driveType", driveType);
			params.put("fromTimestamp", AppUtils.formatCalendarDateTime(fromCalendar));
			params.put("toTimestamp", AppUtils.formatCalendarDateTime(toCalendar));
			params.put("carMake", this.carMake);
			params.put("carModel", this.carModel);
			final UserProfile loggedInUser = UserProfile.loadLoggedInUser();
			ApiRequest request = new ApiRequest("QueryAgenda", App.instance.dataStore.getBaseUrl(), params, loggedInUser, dealershipId);
			request.execute(new AgendaCarLoadCallback(loader, loader.context));
		}
	}

	@Override
	public final void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		
		Calendar calendar = Calendar.getInstance();
		// The chosen day from its midnight. monthOfYear is zero-based, as Calendar expects.
		calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
		
		// The range ends two weeks after the chosen midnight, and that end is copied into the
		// toCalendar field so a later reloadAgenda keeps using it.
		Calendar toCalendar = Calendar.getInstance();
		toCalendar.setTime(calendar.getTime());
		toCalendar.add(Calendar.WEEK_OF_YEAR, 2);
		
		this.toCalendar.setTime(toCalendar.getTime());
		

	    AgendaListAdapter adapter = (AgendaListAdapter) this.testDriveAdapter;
	    // Only the agenda adapter is cleared before both queries are sent.
	    adapter.groups.clear();
	    adapter.notifyDataSetChanged();

		loadAgenda(calendar, toCalendar, false);
	    loadAvailability(carMake, carModel, calendar, toCalendar);
		
	}
	@Override
	public final void onResume() {
		super.onResume();
		// Reloads on every resume, including right after onCreate, so the agenda is requested
		// again each time the screen returns to the front.
		this.reloadAgenda();
	}

	@Override
	public final void onAgendaLoaded(ArrayList data) {
		AgendaListAdapter adapter = (AgendaListAdapter)testDriveAdapter;
        // Replaces the groups and filters them with the adapter's own settings, then re-applies
        // the activity filter unless IntArrayUtils.matches reports filter 1.
        adapter.groups = data;
        adapter.applyFilter(adapter.filterText, adapter.filterMode);
        adapter.notifyDataSetChanged();
        
    	agendaList.invalidate();
    	
		if (!IntArrayUtils.matches(1, this.filterState))
			this.applyFilter(this.filterState);
		
	}

	/**
	 * Any code outside 1 to 6 falls back to 1, labelled All. Code 6 switches to availability mode
	 * and returns without filtering. The other codes leave availability mode and filter the agenda
	 * adapter by the search text and the new code.
	 */
	public final void applyFilter(final int newState) {
		
		switch (newState)
        {
            case 1:
            	this.filterState = 1;
            	this.filterButton.setText("All");
                break;
            case 2:
            	this.filterState = 2;
            	this.filterButton.setText("Assigned");
                break;
            case 3:
            	this.filterState = 3;
            	this.filterButton.setText("Unassigned");
                break;
            case 4:
            	this.filterState = 4;
            	this.filterButton.setText("Out");
                break;
            case 5:
            	this.filterState = 5;
            	this.filterButton.setText("In");
                break;
            case 6:
            	this.filterState = 6;
            	this.filterButton.setText("Available");
                break;
            default:
            	this.filterState = 1;
            	this.filterButton.setText("All");
                break;
        }
        
        if (IntArrayUtils.matches(6, this.filterState)) {
        	this.setAvailabilityMode(true);
        	return;
        }
        
        this.setAvailabilityMode(false);
        
        final String filterText = this.searchBox.getText().toString();
        this.testDriveAdapter.applyFilter(filterText, this.filterState);
	}
	
}
