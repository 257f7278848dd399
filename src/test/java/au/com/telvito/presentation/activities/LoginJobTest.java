/*
 * Drives the login screen end to end under Robolectric. Each test starts from AppHost.launch(),
 * fills in or taps views of ActivityLogin, then checks what followed: the activity started next,
 * the dialog on screen, the saved logged-in user, or the rows and mail held by host.server. A new
 * AppHost is made before each test and stopped after it, so each test works against its own host.
 * dialogText reads the newest alert dialog, and type sets a field's text; several tests share
 * both.
 */
package au.com.telvito.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.UserProfile;
import app.ocr.TextRecognitionUtil;
import app.util.ApiEnvironments;
import au.com.telvito.AppHost;
import au.com.telvito.R;

/** The launcher, login (MFA, expired password, reset, sign-up, developer mode) and dealer selection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginJobTest {
    /**
     * The host for the current test; its server field gives the rows and sent mail that the
     * assertions read.
     */
    AppHost host;

    @Before
    public void start() throws Exception {
        // A new host for each test, made before any activity is launched.
        host = new AppHost();
    }

    @After
    public void stop() {
        // JUnit runs @After whether the test passed or failed, so the host is always stopped.
        host.stop();
    }

    static String dialogText() {
        // ShadowAlertDialog keeps the most recently created alert dialog even after it is
        // dismissed; the isShowing check below turns a closed one into null.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The result reads "Title: Message", e.g. "Invalid fields: Please fix the highlighted
        // fields before proceeding.", so one assertion covers both parts; null means no alert
        // dialog is on screen.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /**
     * Sets the text of the view with this id as if it were typed; the view must be a TextView
     * (EditText included) or the cast throws.
     */
    static void type(ActivityLogin login, int id, String text) {
        ((TextView) login.findViewById(id)).setText(text);
    }

    @Test
    public void launcherShowsLoginAndUserReachesFeed() throws Exception {
        ActivityLogin login = (ActivityLogin) AppHost.launch();
        AppHost.picture(login, "login");
        // Valid credentials; follow then returns the activity that the login screen started.
        AppHost.submitLogin(login, "sam@bayside.example", "drive123");
        assertTrue(AppHost.follow(login) instanceof ActivityFeed);
        // The saved login is read back through UserProfile, so this checks that the answer was
        // kept, not only that the feed opened.
        assertEquals(101, UserProfile.loadLoggedInUser().userId);
        // the licence templates of the login answer are kept for the text recognition
        assertNotNull(TextRecognitionUtil.getOptionsForDriverLicence(true));
    }

    /** Back during the splash's delay: the app opens nothing after it. */
    @Test
    public void leavingTheSplashOpensNothing() throws Exception {
        // Running the splash's whole lifecycle down to destroy stands for the user leaving during
        // its delay.
        Robolectric.buildActivity(ActivitySplash.class).setup().pause().stop().destroy();
        // Advancing the main looper's clock by two seconds runs any task that was posted for that
        // time; the assertion then shows that none of them started an activity.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void formCheckAndServerRefusalKeepLoginOpen() throws Exception {
        ActivityLogin login = (ActivityLogin) AppHost.launch();
        // An empty email fails the form's own check, so the dialog is there at once and no waiting
        // is needed.
        AppHost.submitLogin(login, "", "drive123");
        assertEquals("Invalid fields: Please fix the highlighted fields before proceeding.", dialogText());
        // The wrong password is refused by the server; that answer arrives asynchronously, so the
        // dialog is polled for.
        AppHost.submitLogin(login, "sam@bayside.example", "wrong");
        assertEquals("Error message from the server: Invalid username or password (-10001)",
                AppHost.waitFor(() -> dialogText() != null && dialogText().startsWith("Error") ? dialogText() : null));
        // Neither refusal opened an activity or saved a user.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(UserProfile.loadLoggedInUser());
    }

    /**
     * Types into the EditText that the newest alert dialog shows as its view and confirms with the
     * positive button; the MFA dialog must be the newest alert dialog.
     */
    static void enterMfaCode(String code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void mfaCodeFromMailLogsIn() throws Exception {
        ActivityLogin login = (ActivityLogin) AppHost.launch();
        // This account is asked for a second factor, so login stops at the "Multi Factor" dialog
        // instead of opening the feed.
        AppHost.submitLogin(login, "max@bayside.example", "secure123");
        AppHost.waitFor(() -> dialogText() != null && dialogText().startsWith("Multi Factor"));
        // A wrong code first; the dialog that says the code is not correct or has expired is
        // polled for.
        enterMfaCode("not-the-code");
        AppHost.waitFor(() -> dialogText() != null && dialogText().contains("not correct or has expired. Please"));
        // The newest mail in the server's outbox carries the code.
        String mail = host.server.outbox.get(host.server.outbox.size() - 1).getString("body");
        // Removing every non-digit from the body leaves the code, e.g. "Your code is 482913."
        // gives "482913"; this holds only while the code is the mail's only number.
        enterMfaCode(mail.replaceAll("\\D", ""));
        assertTrue(AppHost.follow(login) instanceof ActivityFeed);
        assertEquals(103, UserProfile.loadLoggedInUser().userId);
    }

    @Test
    public void forgotPasswordThenNewPasswordOnLogin() throws Exception {
        ActivityLogin login = (ActivityLogin) AppHost.launch();
        login.findViewById(R.id.login_link_forgot_password).performClick();
        type(login, R.id.login_reset_pwd_email, "sue@bayside.example");
        login.findViewById(R.id.reset_submit_button).performClick();
        // The reset request goes to the server, and the page turns to the confirmation only when
        // it answers.
        AppHost.waitFor(() -> login.currentPageId == R.id.login_reset_pwd_confirm_container);
        login.findViewById(R.id.reset_pwd_confirm_login_button).performClick();
        // The newest mail holds the temporary password.
        String mail = host.server.outbox.get(host.server.outbox.size() - 1).getString("body");
        // The group keeps the word between "password is " and the next period, e.g. "Your password
        // is Tmp4x9. Log in" gives "Tmp4x9"; without DOTALL the dots stop at line breaks, so the
        // body must be a single line for only that word to remain.
        String temporary = mail.replaceAll(".*password is (\\w+)\\..*", "$1");
        // the temporary password must be changed at login (-10067)
        AppHost.submitLogin(login, "sue@bayside.example", temporary);
        // Login moves to the update-password page instead of the feed.
        AppHost.waitFor(() -> login.currentPageId == R.id.login_update_pwd_container);
        type(login, R.id.et_update_password_new_pass, "fresh-pass");
        // A confirmation that differs from the new password is refused by the form with "Invalid
        // fields".
        type(login, R.id.et_update_password_new_pass_confirm, "other-pass");
        login.findViewById(R.id.btn_update_password).performClick();
        assertTrue(dialogText().startsWith("Invalid fields"));
        type(login, R.id.et_update_password_new_pass_confirm, "fresh-pass");
        login.findViewById(R.id.btn_update_password).performClick();
        assertTrue(AppHost.follow(login) instanceof ActivityFeed);
        // The server row of user 105 holds the new password, so the update reached it.
        assertEquals("fresh-pass", host.server.row("users", "idUser", 105).getString("password"));
    }

    @Test
    public void signUpCreatesDealershipAndManager() throws Exception {
        ActivityLogin login = (ActivityLogin) AppHost.launch();
        login.findViewById(R.id.login_link_signup).performClick();
        // Parallel to ids below: the value at index i goes into view ids[i], and both arrays hold
        // 14 entries. The empty strings leave the second address line and the dealer group code
        // blank.
        String[] fields = {"Ann", "Lee", "ann@harbour.example", "secret99", "secret99", "0400111222", "Harbour Kia", "1 Quay St",
                "", "Sydney", "NSW", "2000", "0299998888", ""};
        int[] ids = {R.id.signup_field_firstname, R.id.signup_field_lastname, R.id.signup_field_email, R.id.signup_field_password,
                R.id.signup_field_password_confirm, R.id.signup_field_mobile, R.id.signup_field_dealership_name,
                R.id.signup_field_dealership_address1, R.id.signup_field_dealership_address2, R.id.signup_field_dealership_suburb,
                R.id.signup_field_dealership_state, R.id.signup_field_dealership_postcode, R.id.signup_field_dealership_tel,
                R.id.signup_field_dealer_group_code};
        for (int i = 0; i < ids.length; i++) type(login, ids[i], fields[i]);
        ((android.widget.Spinner) login.findViewById(R.id.signup_field_dealership_country)).setSelection(0);
        ((android.widget.Spinner) login.findViewById(R.id.signup_field_dealership_timezone)).setSelection(2);
        ((android.widget.Spinner) login.findViewById(R.id.signup_field_hear_from)).setSelection(1);
        // The spinners were set by position (country 0, timezone 2, referral 1); the assertion
        // below shows them saved as idCountry 1, timezone "Australia/Brisbane" and referralMethod
        // 2.
        login.findViewById(R.id.signup_submit_button).performClick();
        // The confirmation page shows once the server has created the account.
        AppHost.waitFor(() -> login.currentPageId == R.id.signup_confirm_container);
        // The newest user row is taken as the one just made, and its first dealership id finds the
        // dealership created with it.
        JSONObject user = host.server.rows("users").get(host.server.rows("users").size() - 1);
        JSONObject dealership = host.server.row("dealerships", "id", user.getJSONArray("dealershipIds").getLong(0));
        assertEquals("ann@harbour.example Harbour Kia Australia/Brisbane 1 2", user.getString("email") + " "
                + dealership.getString("name") + " " + dealership.getString("timezone") + " " + dealership.getInt("idCountry")
                + " " + dealership.getInt("referralMethod"));
    }

    @Test
    public void developerModePicksEnvironment() throws Exception {
        ActivityLogin login = (ActivityLogin) AppHost.launch();
        View logo = login.findViewById(R.id.logo_dealer_drive);
        // After twelve taps on the logo the developer-mode dialog reports the mode off, the region
        // selector stays hidden and environment index 0 stays selected.
        for (int i = 0; i < 12; i++) logo.performClick();
        assertEquals("Developer mode: Developer mode is off", dialogText());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.login_region_selector).getVisibility());
        assertEquals(0, ApiEnvironments.selectedIndex);
        // Another twelve taps; then tapping the selector LOCAL_ENVIRONMENT times leaves it
        // labelled "⚙️ Local".
        for (int i = 0; i < 12; i++) logo.performClick();
        for (int i = 0; i < AppHost.LOCAL_ENVIRONMENT; i++) login.findViewById(R.id.login_region_selector).performClick();
        assertEquals("⚙️ Local", ((TextView) login.findViewById(R.id.login_region_selector)).getText().toString());
        // Login against the chosen environment still reaches the feed.
        AppHost.submitLogin(login, "sam@bayside.example", "drive123");
        assertTrue(AppHost.follow(login) instanceof ActivityFeed);
    }

    @Test
    public void multiDealershipUserPicksDealer() throws Exception {
        // This account has two dealerships, so the test-drive button opens the dealer list instead
        // of the wizard.
        ActivityFeed feed = AppHost.login("mia@bayside.example", "manage123");
        feed.findViewById(R.id.feed_titlebar_testdrive).performClick();
        ActivitySelectDealer select = AppHost.follow(feed);
        ListView list = select.findViewById(R.id.dealership_list);
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) select.findViewById(R.id.dealership_searchbox)).setText("zzz");
        // A filter with no match leaves one placeholder item, the "No matching results" string,
        // rather than an empty list.
        assertEquals("No matching results", list.getAdapter().getItem(0));
        ((EditText) select.findViewById(R.id.dealership_searchbox)).setText("MAZ");
        assertEquals(1, list.getAdapter().getCount());
        // Lays out the list's row views so that performItemClick has a child at position 0.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityStartDrive.class.getName(), next.getComponent().getClassName());
        // The chosen dealership's id, 12, and the purpose reach ActivityStartDrive as extras, and
        // the selector finishes.
        assertEquals(12, next.getLongExtra("dealership_id", -1));
        assertEquals("purpose_testdrive", next.getStringExtra("purpose"));
        assertTrue(select.isFinishing());
    }
}
