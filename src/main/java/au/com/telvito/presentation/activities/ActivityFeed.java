/*
 * Builds the feed list from queryDrives pages and sends each title-bar and menu tap to the screen
 * it opens. Every onResume refreshes the header texts, the button visibility and page 0, and asks
 * the server whether this device's running test drive has ended. loadFeed appends a page of drives
 * to adapter.items and inserts a FeedDateHeader whenever the day changes. It keeps currentPage and
 * lastHeader between pages so that the next page continues the same day group. The EventBus
 * subscription only exists between onStart and onStop, and a sticky DriveUpdatedEvent patches a
 * single row in place.
 */
package au.com.telvito.presentation.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import au.com.telvito.R;
import au.com.telvito.presentation.system.SelfLoanReminderBroadcastReceiver;

import app.adapters.ActivityFeedAdapter;
import app.base.BaseActivity;
import app.callbacks.FeedClickListener;
import app.callbacks.FeedLoadCallback;
import app.callbacks.FeedSelfLoanDialogListener;
import app.core.DriveInfo;
import app.core.DriveTracker;
import app.core.UserProfile;
import app.network.ApiRequest;
import app.util.ApiEnvironments;
import app.util.AppUtils;
import app.util.DriveBundles;
import applock.ActionDialogClickListener;
import applock.SwitchClickListener;
import events.DriveUpdatedEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen after login: the drives of the current dealership (all dealerships when none is
 * selected) grouped by day, paged by the "load more" row, with a left menu to the other screens.
 */
public class ActivityFeed extends BaseActivity implements View.OnClickListener {
    /**
     * Set to the most recently created feed in onCreate; nothing in this class clears it.
     */
    public static ActivityFeed instance;
    /**
     * Drives requested per page, the step between page offsets, and the size a page must reach for
     * the load-more row to show.
     */
    public static final int PAGE_SIZE = 20;
    /**
     * Request code of the dealership picker opened from the switch-dealer item; onActivityResult
     * acts only on this code.
     */
    public static final int REQUEST_SELECT_DEALER = 1;

    public Resources resources;
    public ActivityFeedAdapter adapter;
    /**
     * The day header that incoming drives are counted under. It is kept between pages so that a
     * page starting on the same day as the last shown drive adds to that header instead of opening
     * a second one. It is reset together with the list when page 0 loads.
     */
    public ActivityFeedAdapter.FeedDateHeader lastHeader;
    /**
     * Updated only in loadFeed's success callback, so after a failed load the next load-more tap
     * asks for the same page again.
     */
    public int currentPage = 0;

    /**
     * The "load more" row: loads the page after the last one shown.
     */
    public final class ActivityFeedClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            loadFeed(currentPage + 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it already holds this value while
        // BaseActivity.onCreate runs.
        screenName = "Activity Feed";
        super.onCreate(savedInstanceState);
        instance = this;
        resources = getResources();
        setContentView(R.layout.activity_feed);

        // The load-more listener reads currentPage when tapped, not when created, so it follows
        // every page already loaded.
        adapter = new ActivityFeedAdapter(this, new ActivityFeedClickListener());
        ((ListView) findViewById(R.id.feed_list)).setAdapter(adapter);

        // Every button of the title bar and the left menu is handled by onClick.
        ViewGroup menu = (ViewGroup) findViewById(R.id.menu_left_container);
        for (int i = 0; i < menu.getChildCount(); i++) {
            menu.getChildAt(i).setOnClickListener(this);
        }
        findViewById(R.id.actionbar_lefticon).setOnClickListener(this);
        findViewById(R.id.feed_titlebar_return).setOnClickListener(this);
        findViewById(R.id.feed_titlebar_testdrive).setOnClickListener(this);
        findViewById(R.id.feed_titlebar_loan).setOnClickListener(this);
        findViewById(R.id.feed_titlebar_progress).setOnClickListener(this);
        // The profile image and profile row get their own listeners and are not handled by the
        // onClick switch.
        findViewById(R.id.menu_left_profile_image).setOnClickListener(new FeedClickListener(this, 0));
        findViewById(R.id.menu_left_profile).setOnClickListener(new SwitchClickListener(this, 2));

        SelfLoanReminderBroadcastReceiver.rescheduleAlarms(this);

        // Opened from a self-loan reminder: offer to check the car out, or in.
        if (getIntent().getBooleanExtra("KEY_LAUNCH_FROM_SELFLOAN_REMINDER", false)) {
            // The check-out extra is tested first, so an intent that carries both extras shows
            // only the check-out prompt.
            AppUtils.createYesNoDialog(this, "Self-Loan", "Check out your Drive Car for today.", new FeedSelfLoanDialogListener(this, true), null).show();
        } else if (getIntent().getBooleanExtra("KEY_LAUNCH_FROM_RETURN_SELFLOAN_REMINDER", false)) {
            AppUtils.createYesNoDialog(this, "Self-Loan", "Check In your Drive Car for today.", new FeedSelfLoanDialogListener(this, false), null).show();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registering here also delivers any DriveUpdatedEvent that was posted sticky while the
        // feed was stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        // While the feed is unregistered, sticky events stay with EventBus until the next
        // registration picks them up.
        EventBus.getDefault().unregister(this);
    }

    /**
     * A drive changed on its details screen replaces the row it was opened from.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(DriveUpdatedEvent e) {
        // The index must still point at a DriveInfo row. If the list was rebuilt so that the index
        // is out of range or now holds a date header, nothing is replaced. Example: index 3 in a
        // list of 3 items fails the size check.
        if (e.driveIndex >= 0 && e.driveIndex < adapter.items.size() && adapter.items.get(e.driveIndex) instanceof DriveInfo) {
            adapter.items.set(e.driveIndex, e.drive);
            adapter.notifyDataSetChanged();
        }
        // Removed whether or not a row was replaced, so the same update is never applied again on
        // a later registration.
        EventBus.getDefault().removeStickyEvent(DriveUpdatedEvent.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Android calls onActivityResult before onResume, so a dealership saved there already
        // shows in the title, the buttons and the feed reloaded below.
        UserProfile user = UserProfile.loadLoggedInUser();
        AppUtils.setTextViewText(this, R.id.menu_left_text_welcome, String.format(resources.getString(R.string.menu_left_text_welcome), user.firstName));
        AppUtils.setTextViewText(this, R.id.actionbar_title, user.getCurrentDealershipName());
        loadProfileImage(user);
        // The self-loan banner and the return button always share one visibility.
        int selfLoan = user.hasActiveSelfLoan ? View.VISIBLE : View.GONE;
        findViewById(R.id.feed_selfloannotification).setVisibility(selfLoan);
        findViewById(R.id.feed_titlebar_return).setVisibility(selfLoan);
        updateStartDriveVisibility();
        checkRunningDrive();
        // Page 0 clears the list, so each resume rebuilds the feed from the start instead of
        // appending to it.
        loadFeed(0);
    }

    /**
     * Asks the server whether the test drive kept on this device is still running; FeedLoadCallback
     * ends the local session when it is not.
     */
    public final void checkRunningDrive() {
        // Without a running local drive nothing is asked and no callback runs.
        if (!DriveTracker.isActive()) {
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("numDrives", 1);
        params.put("idDrive", DriveTracker.instance.driveId);
        // The query is made under the drive's own dealership id rather than the user's current
        // one.
        new ApiRequest("queryDrives", ApiEnvironments.getBaseUrl(), params, UserProfile.loadLoggedInUser(), DriveTracker.instance.dealershipId).execute(new FeedLoadCallback(this));
    }

    public final void loadFeed(final int page) {
        UserProfile user = UserProfile.loadLoggedInUser();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("numDrives", PAGE_SIZE);
        // Example: page 2 asks for 20 drives starting at offset 40.
        params.put("offset", page * PAGE_SIZE);
        new ApiRequest("queryDrives", ApiEnvironments.getBaseUrl(), params, user, user.currentDealershipId).execute(new ApiRequest.ApiCallback2(this) {
            @Override
            public void onSuccess(JSONObject json) {
                // The base callback runs first, then the page is merged into the list.
                super.onSuccess(json);
                JSONArray results = AppUtils.optJSONArray(json, "results");
                // A response without results counts as an empty page: nothing is added and the
                // load-more row is hidden.
                ArrayList<DriveInfo> drives = results == null ? new ArrayList<DriveInfo>() : DriveInfo.fromJsonArray(results);
                if (page == 0) {
                    adapter.items.clear();
                    lastHeader = null;
                }
                // A drive starting on another day than the one before it opens a new day header.
                for (DriveInfo drive : drives) {
                    Date start = drive.getStartTime();
                    // Drives are compared by calendar day only. Example: drives at 09:00 and 15:00
                    // on one day share a header. A drive with no start time has a null day, so it
                    // joins the current header, or opens a header with a null date when it comes
                    // first.
                    Date day = start == null ? null : AppUtils.clearTimeOfDay(start);
                    if (lastHeader == null || (day != null && !day.equals(lastHeader.date))) {
                        lastHeader = adapter.new FeedDateHeader(day);
                        adapter.items.add(lastHeader);
                    }
                    // count totals the drives under a header, including those added from later
                    // pages.
                    lastHeader.count++;
                    adapter.items.add(drive);
                }
                currentPage = page;
                // A full page may have more after it.
                adapter.showLoadMore = drives.size() >= PAGE_SIZE;
                // One notify after the whole page is added redraws the list once.
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void openProfileSettings() {
        AppUtils.startActivitySafe(this, ActivityProfileSettings.class, new Bundle());
    }

    public void loadProfileImage(UserProfile user) {
        ((ImageView) findViewById(R.id.menu_left_profile_image)).setImageBitmap(user.decodeProfileImage());
    }

    /**
     * Starting a test drive needs the test-drive feature and no test drive running on this device;
     * a running one is reached through the progress button instead. Loans need a loan feature.
     * The flags are the current dealership's, or any dealership's when none is selected.
     */
    public void updateStartDriveVisibility() {
        UserProfile user = UserProfile.loadLoggedInUser();
        UserProfile.Dealership dealership = user.findDealership(user.currentDealershipId);
        boolean testDrive = dealership != null ? dealership.getFeatureSettings().hasFlag(4) : user.hasPermission(4);
        boolean loan = dealership != null ? dealership.getFeatureSettings().hasFlag(8) || dealership.getFeatureSettings().hasFlag(16) : user.hasAnyPermission(new int[]{8, 16});
        // The start and progress buttons exclude each other: while a drive is active only progress
        // shows, and without one only start can show.
        findViewById(R.id.feed_titlebar_testdrive).setVisibility(testDrive && !DriveTracker.isActive() ? View.VISIBLE : View.GONE);
        findViewById(R.id.feed_titlebar_progress).setVisibility(DriveTracker.isActive() ? View.VISIBLE : View.GONE);
        findViewById(R.id.feed_titlebar_loan).setVisibility(loan ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked dealership becomes the current one; "All" (no id) shows every dealership.
        if (requestCode == REQUEST_SELECT_DEALER && resultCode == Activity.RESULT_OK) {
            UserProfile user = UserProfile.loadLoggedInUser();
            // Nothing is reloaded here; the onResume that follows reads the saved profile and
            // refreshes the screen.
            user.currentDealershipId = data == null ? -1 : data.getLongExtra("selectedDealershipId", -1);
            user.save();
        }
    }

    @Override
    public void onClick(View view) {
        // One bundle is made per tap; items that take no extras leave it unused.
        Bundle extras = new Bundle();
        switch (view.getId()) {
            case R.id.actionbar_lefticon: {
                View menu = findViewById(R.id.menu_left_container);
                // Toggles the left menu and returns before the shared code after the switch.
                menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return;
            }
            case R.id.feed_titlebar_testdrive:
                extras.putString("purpose", "purpose_testdrive");
                AppUtils.startActivityIfFeatureEnabled(this, ActivityStartDrive.class, extras, false, 4);
                break;
            case R.id.feed_titlebar_loan:
                extras.putString("purpose", "purpose_loan_or_selfloan");
                AppUtils.startActivityIfFeaturesEnabled(this, ActivityStartDrive.class, extras, false, new int[]{8, 16});
                break;
            case R.id.feed_titlebar_progress:
                AppUtils.startActivitySafe(this, ActivityTestDriveProgress.class, null);
                break;
            case R.id.feed_titlebar_return:
                // The user's own self-loan still out, among the drives loaded.
                for (Object item : adapter.items) {
                    // Matches the first loaded drive with these type and status values whose
                    // salesperson is the logged-in user. The inner break leaves only the loop, and
                    // if nothing matches, nothing happens. Only drives already loaded into
                    // adapter.items are searched.
                    if (item instanceof DriveInfo && ((DriveInfo) item).driveType == 3 && ((DriveInfo) item).driveStatus == 1
                            && ((DriveInfo) item).salesPersonId == UserProfile.loadLoggedInUser().userId) {
                        DriveBundles.openEndDrive(this, (DriveInfo) item);
                        break;
                    }
                }
                break;
            case R.id.menu_left_testcal:
                extras.putString("purpose", "purpose_testcal");
                extras.putInt("drive_type", 1);
                AppUtils.startActivityIfFeatureEnabled(this, ActivityAgenda.class, extras, true, 5);
                break;
            case R.id.menu_left_loancal:
                extras.putString("purpose", "purpose_loancal");
                extras.putInt("drive_type", 2);
                AppUtils.startActivityIfFeatureEnabled(this, ActivityAgenda.class, extras, true, 9);
                break;
            case R.id.menu_left_external_booking:
                AppUtils.startActivityIfFeatureEnabled(this, ActivityExternalBooking.class, extras, false, 32);
                break;
            case R.id.menu_left_enquiry:
                // The wizard reads a purpose; an enquiry is not a loan.
                extras.putString("purpose", "purpose_testdrive");
                AppUtils.startActivityIfFeatureEnabled(this, ActivityEnquiryOnly.class, extras, false, 2);
                break;
            case R.id.menu_left_settings:
                AppUtils.startActivitySafe(this, ActivityPrefs.class, null);
                break;
            case R.id.menu_left_about:
                AppUtils.startActivitySafe(this, ActivityAbout.class, null);
                break;
            case R.id.menu_left_stats:
                AppUtils.startActivitySafe(this, ActivityStats.class, null);
                break;
            case R.id.menu_left_dealer_stats:
                extras.putString("purpose", "purpose_dealer");
                // The current id is passed unchanged, and it can be -1 after a result without a
                // dealership id.
                extras.putLong("dealership_id", UserProfile.loadLoggedInUser().currentDealershipId);
                AppUtils.startActivitySafe(this, ActivityStats.class, extras);
                break;
            case R.id.menu_left_dealership_settings:
                extras.putLong("dealership_id", UserProfile.loadLoggedInUser().currentDealershipId);
                AppUtils.startActivitySafe(this, ActivityDealershipSettings.class, extras);
                break;
            case R.id.menu_left_intro:
                AppUtils.startActivitySafe(this, IntroActivity.class, null);
                break;
            case R.id.menu_left_switch_dealer:
                // Lets the picker offer the all-dealerships entry. A result carrying no id is
                // stored as -1 in onActivityResult.
                extras.putBoolean("all_dealerships_option", true);
                AppUtils.startActivityForResultWithTransition(this, ActivitySelectDealer.class, extras, REQUEST_SELECT_DEALER);
                break;
            case R.id.menu_left_logout:
                AppUtils.createYesNoDialog(this, "Logout", "Are you sure you want to log out?", new ActionDialogClickListener(new ApiRequest.ApiCallback2(this), 1), null).show();
                break;
        }
    }
}
