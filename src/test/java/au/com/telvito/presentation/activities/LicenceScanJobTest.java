/*
 * Tests licence recognition on the start-drive wizard's driver page under Robolectric, at a fixed
 * 400x720 dp screen size. licence() draws a synthetic card, and driverPage() walks the wizard up
 * to the driver page. The helpers are called in this order: driverPage, tapLicenceFront,
 * answerCamera, then resultsDialog. answerCamera plays the camera app by writing the photo to the
 * URI the wizard supplied and delivering RESULT_OK. The tests then check the offered results
 * dialog, the filled fields, the no-text path and the document-scanner route.
 */
package au.com.telvito.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

import app.callbacks.LicenceScanResultHandler;
import au.com.telvito.AppHost;
import au.com.telvito.R;

/** A licence photographed on the start-drive wizard's driver page fills the form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class LicenceScanJobTest {
    AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    /** A licence card photographed: the stand-in template's labels over their values; blank without text. */
    static Bitmap licence(boolean withText) {
        // A 1000 by 630 ARGB bitmap on which each entry below is drawn as text.
        Bitmap card = Bitmap.createBitmap(1000, 630, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(card);
        canvas.drawColor(0xFFE8EEF4);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF202830);
        // Each entry is {x, baseline y, text size, text}. Labels use size 22 and values size 32.
        // Without text the array is empty, so only the background is drawn.
        Object[][] lines = !withText ? new Object[0][] : new Object[][]{
                {40, 70, 44, "DRIVER LICENCE"}, {40, 150, 22, "SURNAME"}, {40, 182, 32, "CITIZEN"},
                {40, 240, 22, "GIVEN NAMES"}, {40, 272, 32, "JANE MARIE"}, {40, 330, 22, "DATE OF BIRTH"},
                {40, 362, 32, "14 MAR 1980"}, {40, 420, 22, "ADDRESS"}, {40, 452, 32, "200 COLLINS STREET"},
                {40, 484, 32, "MELBOURNE VIC 3000"}, {600, 540, 22, "LICENCE NO"}, {600, 572, 32, "032145678"}};
        for (Object[] line : lines) {
            paint.setTextSize((Integer) line[2]);
            canvas.drawText((String) line[3], (Integer) line[0], (Integer) line[1], paint);
        }
        return card;
    }

    /** From the feed's TEST DRIVE button through the wizard's pages to the driver page. */
    static ActivityStartDrive driverPage() throws Exception {
        // Uses StartDriveJobTest's helpers for the feed's test-drive entry and each page. at()
        // waits for a page and captures it under the given name.
        ActivityStartDrive wizard = StartDriveJobTest.open("sam@bayside.example", "drive123", R.id.feed_titlebar_testdrive, true);
        StartDriveJobTest.pick(wizard, "ABC123");
        StartDriveJobTest.at(wizard, R.id.startdrive_vehicle_check, "scan-check");
        wizard.findViewById(R.id.startdrive_check_vehicle_btn).performClick();
        StartDriveJobTest.at(wizard, R.id.startdrive_damage_container, "scan-damage");
        wizard.findViewById(R.id.tvDealershipVehicleDamageNo).performClick();
        wizard.findViewById(R.id.startdrive_damage_question_next_btn).performClick();
        StartDriveJobTest.at(wizard, R.id.odometer_container, "scan-odometer");
        StartDriveJobTest.type(wizard, R.id.odometer_start, "12600");
        wizard.findViewById(R.id.odometer_next_btn).performClick();
        StartDriveJobTest.at(wizard, R.id.consents_container, "scan-consents");
        ((ViewGroup) wizard.findViewById(R.id.llConsents)).findViewWithTag(1).performClick();
        wizard.findViewById(R.id.startdrive_consents_next_btn).performClick();
        StartDriveJobTest.at(wizard, R.id.driver_container, "scan-driver");
        return wizard;
    }

    /** Taps the licence front; the camera permission granted; the screen it starts, for request 1001. */
    static Intent tapLicenceFront(Activity wizard) {
        wizard.findViewById(R.id.driver_photo_front_button).performClick();
        // 0 is PackageManager.PERMISSION_GRANTED. When the camera permission is not yet held, the
        // permission request is answered with a grant.
        if (wizard.checkSelfPermission(Manifest.permission.CAMERA) != 0) StartDriveJobTest.answerPermission(wizard, true);
        ShadowActivity.IntentForResult started = AppHost.startedForResult(wizard);
        // The capture must be started for result with request code 1001.
        assertEquals(1001, started.requestCode);
        return started.intent;
    }

    /** The camera app's part: the photo written as a JPEG to the intent's EXTRA_OUTPUT, then RESULT_OK. */
    static void answerCamera(Activity caller, Intent camera, Bitmap photo) throws Exception {
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the photo through the content resolver to the URI the wizard passed as
        // EXTRA_OUTPUT. The try block closes the stream before the result is delivered, so the
        // JPEG is complete when it is read.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver()
                .openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 92, out);
        }
        // A capture that writes to EXTRA_OUTPUT returns an empty data intent, so an empty one is
        // delivered here.
        shadowOf(caller).receiveResult(camera, Activity.RESULT_OK, new Intent());
    }

    /** The results dialog the recognition offers. */
    static AlertDialog resultsDialog() throws Exception {
        // Polls until the latest alert dialog is showing with the results title. contentEquals is
        // used because the title is a CharSequence.
        return AppHost.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && "Fill driver details".contentEquals(shadowOf(d).getTitle()) ? d : null;
        });
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** On a French-language device, where "MAR" is no month name of the device's language. */
    @Test
    @Config(qualifiers = "fr-rFR-w400dp-h720dp")
    public void licencePhotoFillsTheDriverPage() throws Exception {
        ActivityStartDrive wizard = driverPage();
        answerCamera(wizard, tapLicenceFront(wizard), licence(true));
        AlertDialog dialog = resultsDialog();
        String offered = shadowOf(dialog).getMessage().toString();
        // The date is offered with the month as drawn, even though the French locale has no such
        // month name.
        assertTrue(offered, offered.contains("Date of birth: 14 Mar 1980") && offered.contains("Postcode: 3000"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !dialog.isShowing());
        AppHost.picture(wizard, "scan-filled");
        assertEquals("JANE", text(wizard, R.id.driver_field_text_firstname));
        assertEquals("CITIZEN", text(wizard, R.id.driver_field_text_lastname));
        assertEquals("032145678", text(wizard, R.id.driver_field_text_licence_number));
        assertEquals("45 - 54 years", text(wizard, R.id.btn_driver_age));
        // the address's lines below its label looked up; the place chosen fills the address
        assertEquals("12/200 Collins St, Melbourne VIC 3000, Australia", text(wizard, R.id.driver_field_text_address));
        assertEquals("Collins Street", text(wizard, R.id.driver_field_text_streetName));
        assertEquals("3000", text(wizard, R.id.driver_field_text_postcode));
    }

    @Test
    public void photoWithoutLicenceTextLeavesTheFormAndSaysSo() throws Exception {
        ActivityStartDrive wizard = driverPage();
        // A name typed before the scan must still be there afterwards.
        StartDriveJobTest.type(wizard, R.id.driver_field_text_firstname, "Ruby");
        answerCamera(wizard, tapLicenceFront(wizard), licence(false));
        // A photo without text ends in a toast rather than a results dialog.
        AppHost.waitFor(() -> LicenceScanResultHandler.NO_LICENCE_FOUND.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ruby", text(wizard, R.id.driver_field_text_firstname));
        assertEquals("", text(wizard, R.id.driver_field_text_licence_number));
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // There may be no dialog at all, or some other dialog, but not the results one.
        assertTrue(latest == null || !"Fill driver details".contentEquals(shadowOf(latest).getTitle()));
    }

    /** Dealership allowing the document scanner, camera mode "custom" (the default): capture, crop, then the form. */
    @Test
    public void documentScannerWhenTheDealershipAllowsIt() throws Exception {
        // Set on the dealership row before the wizard opens, so the tap below starts the document
        // scanner instead of the camera.
        host.server.row("dealerships", "id", 11).put("cameraMode", 1);
        ActivityStartDrive wizard = driverPage();
        Intent scan = tapLicenceFront(wizard);
        assertEquals(ActivityDocumentScanner.class.getName(), scan.getComponent().getClassName());
        // The scanner is built by hand from the started intent, because the started activity is
        // only recorded, not run.
        ActivityDocumentScanner scanner = Robolectric.buildActivity(ActivityDocumentScanner.class, scan).setup().get();
        answerCamera(scanner, AppHost.startedForResult(scanner).intent, licence(true));
        // done() returns null until the crop screen's button exists, which is why it is checked
        // before isShown.
        AppHost.waitFor(() -> done(scanner.getWindow().getDecorView()) != null && done(scanner.getWindow().getDecorView()).isShown());
        AppHost.picture(scanner, "scan-crop");
        done(scanner.getWindow().getDecorView()).performClick();
        AppHost.waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scanner's result is handed back to the wizard with the same request intent and no
        // data.
        shadowOf(wizard).receiveResult(scan, Activity.RESULT_OK, null);
        assertTrue(shadowOf(resultsDialog()).getMessage().toString().contains("Last name: CITIZEN"));
    }

    /** The crop screen's "Done" button. */
    static Button done(View view) {
        // Searches the view tree depth first and returns the first Button whose text is "Done", or
        // null if there is none.
        if (view instanceof Button && "Done".contentEquals(((Button) view).getText())) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = done(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
