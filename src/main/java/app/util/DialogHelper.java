/*
 * Builds Android dialogs for schedule conflicts and sets the action bar subtitle.
 * buildConflictDialog inflates a message-list layout and fills the message from the API response.
 * It then shows either a list of up to two suggested time ranges or a no-suggestions text. It
 * returns the builder unshown, so the caller can adjust and show it.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import au.com.telvito.R;

import app.core.Drive;
import app.core.TimeRange;

import responses.ApiResponse;

public final class DialogHelper
{
	@SuppressWarnings("ConstantConditions")
    public static Builder buildConflictDialog(
		final Activity activity,
		final ApiResponse apiResponse,
		final String okText,
		final DialogInterface.OnClickListener okClicked,
		final String cancelText,
		final DialogInterface.OnClickListener cancelClicked,
		final OnItemClickListener itemClicked
	)
	{
		// Returns null when there is no response, so callers must check before calling show.
		if(apiResponse == null) return null;

		Resources resources = activity.getResources();

		LayoutInflater inflater = LayoutInflater.from(activity);
		View dialogView = inflater.inflate(R.layout.view_message_list_dialog, null);

		Drive drive = apiResponse.drive;

		Builder builder;

		builder = new Builder(activity);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		String message = apiResponse.noShow ?
				resources.getString(R.string.drive_dialog_conflict_with_no_show_message) :
				resources.getString(R.string.drive_dialog_conflict_message);
		// The chosen string takes one argument: the drive's schedule description, or an empty
		// string when the response has no drive.
		builder.setMessage(String.format(message, drive != null ? drive.describeSchedule() : ""));
		builder.setView(dialogView);
		builder.setPositiveButton(okText, okClicked);
		builder.setNegativeButton(cancelText, cancelClicked);

		TextView headingView = (TextView)dialogView.findViewById(R.id.heading);
		headingView.setText(resources.getString(R.string.drive_dialog_conflict_suggestion_heading));

		ArrayAdapter<TimeRange> proposalAdapter = new ArrayAdapter<>(
			activity,
			android.R.layout.select_dialog_item
		);

		if(apiResponse.firstSuggestion != null)
		{
			proposalAdapter.add(apiResponse.firstSuggestion);
		}

		if(apiResponse.secondSuggestion != null)
		{
			proposalAdapter.add(apiResponse.secondSuggestion);
		}

		// Exactly one of the list and the text view is made visible: the list with one or two
		// suggestions, the text with none.
		if(proposalAdapter.getCount() > 0)
		{
			ListView proposalListView = (ListView)dialogView.findViewById(R.id.list);
			proposalListView.setVisibility(View.VISIBLE);
			proposalListView.setAdapter(proposalAdapter);
			proposalListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// itemClicked receives the position in the adapter, where the first suggestion, when
			// present, is 0.
			proposalListView.setOnItemClickListener(itemClicked);
		}
		else
		{
			TextView textView = (TextView)dialogView.findViewById(R.id.text);
			textView.setVisibility(View.VISIBLE);
			textView.setText(resources.getString(R.string.drive_dialog_conflict_no_suggestions_message));
		}

		return builder;
	}

	public static void setActionBarSubtitle(Activity a, String text)
	{
		if(a == null) return;
		TextView tvTitle = (TextView)a.findViewById(androidx.biometric.R.id.action_bar_subtitle);
		if (tvTitle != null) {
			// Empty or null text hides the subtitle; a missing activity or subtitle view makes the
			// call do nothing.
			tvTitle.setVisibility((!TextUtils.isEmpty(text)) ? View.VISIBLE : View.GONE);
			tvTitle.setText(text);
		}
	}
}
