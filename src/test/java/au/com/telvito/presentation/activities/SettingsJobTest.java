/*
 * Logs in, opens screens from the feed's side menu, acts on them as a user would, and checks what
 * reached host.server or what the screens show. open() taps a menu entry and returns the activity
 * the feed started; text() and type() read and set a TextView by id. Camera answers are faked by
 * writing a small JPEG into the file the profile screen names, then delivering RESULT_OK. A new
 * AppHost is made before every test and stopped after it.
 */
package au.com.telvito.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.SwitchPreference;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import au.com.telvito.AppHost;
import au.com.telvito.R;
import au.com.telvito.applock.ActivityLock;

/** The screens of the feed's menu — settings, profile, about, stats, staff, intro. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobTest {
    /**
     * The host for the current test; server rows read through it show what each screen sent.
     */
    AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The assignment's target type fixes A, so open(feed, R.id.menu_left_about) assigns straight
     * to ActivityAbout; a mismatch fails with ClassCastException at the assignment.
     */
    static <A extends Activity> A open(ActivityFeed feed, int menuEntry) throws Exception {
        feed.findViewById(menuEntry).performClick();
        return AppHost.follow(feed);
    }

    static String text(Activity activity, int id) {
        // The id must name a TextView on this activity, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void lockSwitchInSettingsLocksNextStart() throws Exception {
        ActivityPrefs prefs = open(AppHost.login("sam@bayside.example", "drive123"), R.id.menu_left_settings);
        ActivityPrefs.PrefsFragment fragment = (ActivityPrefs.PrefsFragment) prefs.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // The switch is looked up by the same key string the preferences use.
        SwitchPreference lock = fragment.findPreference(prefs.getString(R.string.pref_applock_key));
        // Turning the lock on asks for biometric confirmation; the switch is checked only after
        // the prompt succeeds.
        lock.performClick();
        // Waits until a prompt exists, then passes it.
        AppHost.waitFor(ShadowBiometricPrompt::getCurrentPrompt);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Runs the success callback queued on the main thread before the switch is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isChecked());
        // A new splash now leads to the lock screen instead of login or the feed.
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertTrue(AppHost.follow(splash) instanceof ActivityLock);
    }

    @Test
    public void profileSettingsUpdateTheStandIn() throws Exception {
        ActivityFeed feed = AppHost.login("sam@bayside.example", "drive123");
        ActivityProfileSettings profile = open(feed, R.id.menu_left_profile);
        // Waits until the loaded profile has filled the first name, so the typing below comes
        // after the fields are filled.
        AppHost.waitFor(() -> text(profile, R.id.etFirstName).equals("Sam"));
        AppHost.picture(profile, "profile-settings");
        type(profile, R.id.etFirstName, "Samuel");
        profile.findViewById(R.id.btUpdateGeneralInfo).performClick();
        // The same feed instance shows the new name in its side-menu greeting.
        AppHost.waitFor(() -> text(feed, R.id.menu_left_text_welcome).equals("Welcome Samuel"));
        type(profile, R.id.etRecoveryEmail, "sam.home@mail.example");
        profile.findViewById(R.id.btUpdateOtherSettings).performClick();
        // Each update button sends its own group of fields; the recovery email is stored as
        // secondEmail on user 101.
        AppHost.waitFor(() -> "sam.home@mail.example".equals(host.server.row("users", "idUser", 101).optString("secondEmail")));
        type(profile, R.id.etNewPassword, "new-secret");
        // "new-secret" and "new-secrets" differ by one letter, so the form shows "Invalid fields"
        // instead of sending.
        type(profile, R.id.etNewPasswordConfirm, "new-secrets");
        profile.findViewById(R.id.btUpdatePassword).performClick();
        assertEquals("Invalid fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        type(profile, R.id.etNewPasswordConfirm, "new-secret");
        profile.findViewById(R.id.btUpdatePassword).performClick();
        AppHost.waitFor(() -> "new-secret".equals(host.server.row("users", "idUser", 101).optString("password")));
        // The first-name change made earlier is still on the row after the other two updates.
        assertEquals("Samuel", host.server.row("users", "idUser", 101).optString("firstName"));
    }

    /** The camera answers the capture request with a photo in the file the screen named. */
    static void takePhoto(ActivityProfileSettings profile, int button) throws Exception {
        // The tap starts the camera for a result; startedForResult gives back that intent so the
        // reply answers the same request.
        profile.findViewById(button).performClick();
        Intent camera = AppHost.startedForResult(profile).intent;
        // The photo must be in profile.getTempFile() before the result arrives, because the result
        // carries a null intent.
        try (FileOutputStream out = new FileOutputStream(profile.getTempFile())) {
            // A 64x40 bitmap saved as JPEG at quality 90, enough to be read as a photo.
            Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void licencePhotosAndExpiryUploadAndRemove() throws Exception {
        ActivityProfileSettings profile = open(AppHost.login("sam@bayside.example", "drive123"), R.id.menu_left_profile);
        AppHost.waitFor(() -> !text(profile, R.id.etFirstName).isEmpty());
        // Camera permission is granted before the first tap, so no permission request comes
        // between the tap and the camera intent.
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        takePhoto(profile, R.id.btLicenseFront);
        // With only the front photo, the licence update is refused with "Invalid fields".
        profile.findViewById(R.id.btUpdateLicenseInfo).performClick();
        assertEquals("Invalid fields", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        takePhoto(profile, R.id.btLicenseBack);
        profile.findViewById(R.id.dtsLicenseExpiry).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (2031, 5, 30) is 30 June 2031, stored below as
        // "2031-06-30 00:00:00".
        picker.updateDate(2031, 5, 30);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the date-set callback so the field holds the date before the update is sent.
        shadowOf(Looper.getMainLooper()).idle();
        profile.findViewById(R.id.btUpdateLicenseInfo).performClick();
        JSONObject user = host.server.row("users", "idUser", 101);
        // Both sides uploaded: hasLicenseImage becomes 1 and a license_back entry appears on the
        // row.
        AppHost.waitFor(() -> user.optInt("hasLicenseImage") == 1 && user.has("license_back"));
        assertEquals("2031-06-30 00:00:00", user.getString("licenseExpiryTimestamp"));
        profile.findViewById(R.id.btRemoveLicenseImages).performClick();
        // Confirms the removal; after that hasLicenseImage goes back to 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> user.optInt("hasLicenseImage") == 0);
    }

    /** The screen is recreated (turned) while the camera is open: the new one reads the photo that the camera saved. */
    @Test
    public void licencePhotoTakenWhileTheScreenTurnsIsKept() throws Exception {
        ActivityFeed feed = AppHost.login("sam@bayside.example", "drive123");
        feed.findViewById(R.id.menu_left_profile).performClick();
        // The controller keeps hold of the activity's lifecycle, so it can be recreated below.
        ActivityController<ActivityProfileSettings> screen = AppHost.followController(feed);
        AppHost.waitFor(() -> !text(screen.get(), R.id.etFirstName).isEmpty());
        shadowOf(screen.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.get().findViewById(R.id.btLicenseFront).performClick();
        // The request code is kept now, because the rebuilt instance gets the result by hand.
        int requestCode = AppHost.startedForResult(screen.get()).requestCode;
        // The photo is written while the first instance is still waiting, into the file that
        // instance named.
        try (FileOutputStream out = new FileOutputStream(screen.get().getTempFile())) {
            Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // recreate() destroys and rebuilds the activity as a rotation does; get() returns the new
        // instance.
        ActivityProfileSettings turned = screen.recreate().get();
        // Delivers the camera's answer to the rebuilt screen with the old request code; a non-null
        // frontBitmap shows it read the saved file.
        turned.onActivityResult(requestCode, Activity.RESULT_OK, null);
        assertNotNull(turned.frontBitmap);
    }

    @Test
    public void aboutStatsAndIntro() throws Exception {
        ActivityFeed feed = AppHost.login("sam@bayside.example", "drive123");
        ActivityAbout about = open(feed, R.id.menu_left_about);
        assertEquals("Version 1.0", text(about, R.id.app_version_info));
        assertTrue(text(about, R.id.legal_content).startsWith("This app records test drives"));
        ActivityStats stats = open(feed, R.id.menu_left_stats);
        AppHost.waitFor(() -> !text(stats, R.id.stats_field_text_sales_target).isEmpty());
        // The four stats joined by spaces: sales target 8, sales completed 0, test-drive target
        // 25, test drives completed 1.
        assertEquals("8 0 25 1", text(stats, R.id.stats_field_text_sales_target) + " " + text(stats, R.id.stats_field_text_sales_completed)
                + " " + text(stats, R.id.stats_field_text_test_drive_target) + " " + text(stats, R.id.stats_field_text_test_drive_completed));
        IntroActivity intro = open(feed, R.id.menu_left_intro);
        // The intro pager holds four pages.
        assertEquals(4, ((ViewPager) intro.findViewById(R.id.view_pager)).getAdapter().getCount());
        AppHost.picture(intro, "intro");
    }

    @Test
    public void statsOverAllDealerships() throws Exception {
        ActivityFeed feed = AppHost.login("mia@bayside.example", "manage123");
        ActivitySelectDealer select = open(feed, R.id.menu_left_switch_dealer);
        // "All" in the dealer selector sets a result and finishes the selector.
        select.findViewById(R.id.menu_right_text_all).performClick();
        // Robolectric does not pass a finished activity's result back by itself, so the selector's
        // result code and intent are handed to the feed here.
        shadowOf(feed).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        ActivityStats stats = open(feed, R.id.menu_left_stats);
        AppHost.waitFor(() -> !text(stats, R.id.stats_field_text_sales_completed).isEmpty());
        // her sold test drive at the other dealership
        assertEquals("1 1", text(stats, R.id.stats_field_text_sales_completed) + " " + text(stats, R.id.stats_field_text_test_drive_completed));
    }

    @Test
    public void managerInvitesAndEditsStaff() throws Exception {
        ActivityFeed feed = AppHost.login("mia@bayside.example", "manage123");
        ActivityDealershipSettings settings = open(feed, R.id.menu_left_dealership_settings);
        ListView users = settings.findViewById(R.id.user_list);
        settings.findViewById(R.id.settings_dealership_edituser_btn).performClick();
        // The adapter is null until the list loads; the count at that moment is the staff before
        // the invite.
        int staff = AppHost.waitFor(() -> users.getAdapter() == null ? null : users.getAdapter().getCount());
        // Back returns to the dealership page, where the invite button is.
        settings.onBackPressed();
        settings.findViewById(R.id.settings_dealership_invite_btn).performClick();
        type(settings, R.id.settings_invite_field_text_firstname, "Ned");
        type(settings, R.id.settings_invite_field_text_lastname, "New");
        type(settings, R.id.settings_invite_field_text_email, "ned@bayside.example");
        type(settings, R.id.settings_invite_field_text_mobile, "0400333444");
        settings.findViewById(R.id.settings_invite_submit_btn).performClick();
        // After the invite is sent, the screen goes back to the dealership page.
        AppHost.waitFor(() -> settings.currentPageId == R.id.settings_dealership_container);
        settings.findViewById(R.id.settings_dealership_edituser_btn).performClick();
        // The reopened list shows one more user than before.
        AppHost.waitFor(() -> users.getAdapter().getCount() == staff + 1);
        // Creates the row views so that an item click can be performed.
        shadowOf(users).populateItems();
        int ned = 0;
        while (users.getAdapter().getItemId(ned) != host.server.rows("users").get(host.server.rows("users").size() - 1).getLong("idUser")) ned++;
        shadowOf(users).performItemClick(ned);
        type(settings, R.id.settings_edituser_field_text_lastname, "Newman");
        settings.findViewById(R.id.settings_edituser_submit_btn).performClick();
        // Saving the edit returns to the user list, by which time the server row holds the new
        // last name.
        AppHost.waitFor(() -> settings.currentPageId == R.id.settings_selectuser_container);
        assertEquals("Newman", host.server.rows("users").get(host.server.rows("users").size() - 1).getString("lastName"));
    }
}
