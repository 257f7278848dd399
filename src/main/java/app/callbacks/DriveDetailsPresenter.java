/*
 * When the user list loads, builds a reassign dialog on the drive details screen. The dialog lists
 * each user by first and last name and has a cancel button. It is shown at once and kept in the
 * activity's alertDialog field.
 */
package app.callbacks;

import android.app.AlertDialog;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityDriveDetails;

import applock.DismissClickListener;
import app.core.UserProfile;
import app.network.UserQueryService;

import java.util.ArrayList;

public final class DriveDetailsPresenter extends UserQueryService.NoOpListener {
    public final ActivityDriveDetails activity;

    public DriveDetailsPresenter(ActivityDriveDetails parent) {
        this.activity = parent;
    }

    @Override
    public void onUsersLoaded(ArrayList users) {
		// names[i] matches users.get(i), so the item handler, given the same list, can find the
		// chosen user by index; an empty list gives a dialog with only the title and cancel
		// button.
		String[] names = new String[users.size()];
		for (int i = 0; i < users.size(); i++)
			names[i] = String.format("%s %s", ((UserProfile)users.get(i)).firstName, ((UserProfile)users.get(i)).lastName);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
		dialogBuilder.setTitle(this.activity.getString(R.string.reassign_to));
		dialogBuilder.setNegativeButton(R.string.cancel, new DismissClickListener(3));
		dialogBuilder.setItems(names, new MultiModeClickListener(this, users, 0));
		this.activity.alertDialog = dialogBuilder.create();
		this.activity.alertDialog.show();
    }
}
