/*
 * Shows sales, test-drive, loan and rating figures for either a dealership or the signed-in user,
 * chosen by the intent's "purpose" extra. onCreate sets the titles and reads the dealership id. It
 * then gives one shared listener to the from and to date spinners and makes a first load. Any
 * change or clear that alters fromDate or toDate calls loadStats. loadStats sends a getStats
 * request with the current bounds and fills the views from the response. The two date fields are
 * the state shared between the spinner listener and the request builder.
 */
package au.com.telvito.presentation.activities;

import android.os.Bundle;
import android.widget.RatingBar;
import android.widget.TextView;

import au.com.telvito.R;
import au.com.telvito.presentation.widgets.DateTimeSpinner;

import app.base.BaseActivity;
import app.network.ApiRequest;
import app.core.UserProfile;
import app.util.Analytics;
import app.util.ApiEnvironments;
import app.util.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 
 * Activity to show performance stats
 * 
 */
public class ActivityStats extends BaseActivity {

	/**
	 * Read from the "dealership_id" extra in onCreate. It stays -1 when the extra is absent and is
	 * passed unchanged to every getStats request.
	 */
	public long dealershipId = -1L;

	/**
	 * Null means no lower bound, so loadStats leaves dateLowerBound out of the request; toDate
	 * does the same for the upper bound.
	 */
	public Date fromDate = null;
	public Date toDate = null;

	public DateTimeSpinner fromSpinner;
	public DateTimeSpinner toSpinner;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		this.screenName = isDealerPurpose() ? "Dealership Statistics" : "Personal Statistics";

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_stats);

		if (isDealerPurpose()) {
			((TextView) findViewById(R.id.actionbar_title)).setText(R.string.stats_dealer_title);
			AppUtils.setTextViewRes(this, R.id.stats_sales_rating_label, R.string.stats_field_label_ave_sales_rating);
		} else {
			((TextView) findViewById(R.id.actionbar_title)).setText(R.string.stats_personal_title);
			AppUtils.setTextViewRes(this, R.id.stats_sales_rating_label, R.string.stats_field_label_your_ave_rating);
		}

		this.dealershipId = getIntent().getLongExtra("dealership_id", -1L);

		// listen to dateChanged events
		DateTimeSpinner.OnDateChangedListener listener = new DateTimeSpinner.OnDateChangedListener() {

			@Override
			public void onDateChanged(DateTimeSpinner spinner, Date date) {
				if (spinner == fromSpinner) {
					// equals(null) is false, so the first date picked always reloads, while
					// picking the same date again sends no request.
					if (date.equals(fromDate))
						return;

					fromDate = date;

				} else if (spinner == toSpinner) {
					if (date.equals(toDate))
						return;

					toDate = date;
				}

				loadStats();

				// Runs after the reload starts. Clearing a date below also reloads but does not
				// call Analytics.
				Analytics.trackScreen(screenName, "Date range filter used");
			}

			@Override
			public void onDateCleared(DateTimeSpinner spinner) {
				if (spinner == fromSpinner) {
					// Clearing a spinner whose date is already null does nothing and sends no
					// request.
					if (fromDate == null)
						return;

					fromDate = null;

				} else if (spinner == toSpinner) {
					if (toDate == null)
						return;

					toDate = null;
				}

				loadStats();
			}
		};

		this.fromSpinner = (DateTimeSpinner) findViewById(R.id.stats_filter_from);
		this.fromSpinner.setOnDateChangedListener(listener);

		this.toSpinner = (DateTimeSpinner) findViewById(R.id.stats_filter_to);
		this.toSpinner.setOnDateChangedListener(listener);

		loadStats();
	}

	public final boolean isDealerPurpose() {
		String purpose = getIntent().getStringExtra("purpose");
		// The comparison ignores case and is made on the constant, so a missing extra (null) gives
		// false and the screen shows personal statistics.
		return "purpose_dealer".equalsIgnoreCase(purpose);
	}

	public final void loadStats() {

		HashMap<String, Object> args = new HashMap<String, Object>();

		// The English locale keeps the digits ASCII whatever the device language. Each bound goes
		// out as a four-digit year, a two-digit month and a two-digit day joined by hyphens.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

		if (fromDate != null)
			args.put("dateLowerBound", df.format(fromDate));

		if (toDate != null)
			args.put("dateUpperBound", df.format(toDate));

		UserProfile user = UserProfile.loadLoggedInUser();

		new ApiRequest("getStats", ApiEnvironments.getBaseUrl(), args, user, this.dealershipId).execute(new ApiRequest.ApiCallback2(this) {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);

				// The figures sit under "dealership" or "user". If that object is missing, the
				// views keep whatever they last showed.
				String basename = isDealerPurpose() ? "dealership" : "user";
				JSONObject stats = AppUtils.optJSONObject(response, basename);
				if (stats == null)
					return;

				// Each count starts at -1. getInt throws when the key is missing or not numeric,
				// so -1 stays and marks the value as unknown. org.json truncates a fractional
				// number, so 3.7 would show as 3.
				int salesTarget = -1;
				try {
					salesTarget = stats.getInt("numTotalSalesTarget");
				} catch (Exception ex) {
				}

				int salesCompleted = -1;
				try {
					salesCompleted = stats.getInt("numTotalSalesCompleted");
				} catch (Exception ex) {
				}

				int testDriveTarget = -1;
				try {
					testDriveTarget = stats.getInt("numTestDriveTarget");
				} catch (Exception ex) {
				}

				int testDriveCompleted = -1;
				try {
					testDriveCompleted = stats.getInt("numTotalTestDrives");
				} catch (Exception ex) {
				}

				float conversionRatio = AppUtils.optFloat(stats, "conversionRatio", -1.0f);

				int salesLoans = -1;
				try {
					salesLoans = stats.getInt("numTotalCarLoans");
				} catch (Exception ex) {
				}

				float vehicleRating = AppUtils.optFloat(stats, "avgDriverReviewCarStars", -1.0f);
				float salesPersonRating = AppUtils.optFloat(stats, "avgDriverReviewSalesPersonStars", -1.0f);

				// present values

				AppUtils.setTextViewText(ActivityStats.this, R.id.stats_field_text_sales_target, salesTarget >= 0 ? Integer.toString(salesTarget) : "");
				// A negative count renders as empty text, not as "-1".
				AppUtils.setTextViewText(ActivityStats.this, R.id.stats_field_text_sales_completed, salesCompleted >= 0 ? Integer.toString(salesCompleted) : "");

				AppUtils.setTextViewText(ActivityStats.this, R.id.stats_field_text_test_drive_target, testDriveTarget >= 0 ? Integer.toString(testDriveTarget) : "");
				AppUtils.setTextViewText(ActivityStats.this, R.id.stats_field_text_test_drive_completed, testDriveCompleted >= 0 ? Integer.toString(testDriveCompleted) : "");

				// The stats_format_conversion_ratio string resource sets the precision and any
				// suffix of the ratio.
				AppUtils.setTextViewText(ActivityStats.this, R.id.stats_field_text_conversion_ratio, conversionRatio >= 0 ? String.format(ActivityStats.this.getString(R.string.stats_format_conversion_ratio), conversionRatio) : "");

				AppUtils.setTextViewText(ActivityStats.this, R.id.stats_field_text_loan, salesLoans >= 0 ? Integer.toString(salesLoans) : "");

				// Ratings are passed to applyRating as read, including the -1 fallback.
				AppUtils.applyRating((RatingBar) ActivityStats.this.findViewById(R.id.stats_field_text_vehicle_rating), vehicleRating);
				AppUtils.applyRating((RatingBar) ActivityStats.this.findViewById(R.id.stats_field_text_sales_rating), salesPersonRating);
			}
		});
	}

}
