/*
 * Completes a staff reassignment on the drive details screen once the server accepts it. It shows
 * the chosen user's name and copies the user returned by the server onto the drive. It then posts
 * a sticky update event so other screens learn of the change.
 */
package app.callbacks;

import android.widget.TextView;

import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityDriveDetails;

import app.core.UserProfile;
import events.DriveUpdatedEvent;
import app.network.ApiRequest;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public final class StaffAssignCallback extends ApiRequest.ApiCallback2
{
    public final DriveDetailsPresenter parent;
    public final UserProfile user;

    public StaffAssignCallback(final DriveDetailsPresenter parent,
            final ActivityDriveDetails activity, final UserProfile selectedUser)
    {
        super(activity);

        this.parent = parent;
        this.user = selectedUser;
    }

    @Override
    public void onSuccess(final JSONObject response)
    {
        super.onSuccess(response);

        try {
            TextView textView = parent.activity.findViewById(R.id.drive_field_staff);
            // The label uses the locally chosen user and is set first, so it still changes even if
            // the response lacks a user object and parsing throws.
            textView.setText(user.getFullName());

            UserProfile responseUser = UserProfile.parseBasic(response.getJSONObject("user"));
            parent.activity.drive.salesPersonId = responseUser.userId;
            parent.activity.drive.salesPersonTelephone = responseUser.telephone;
            parent.activity.drive.salesPersonEmail = responseUser.email;
            parent.activity.drive.salesPersonFirstName = responseUser.firstName;
            parent.activity.drive.salesPersonLastName = responseUser.lastName;

            // Sticky posting keeps the latest event for subscribers that register after it was
            // posted.
            EventBus.getDefault().postSticky(new DriveUpdatedEvent(parent.activity.driveIndex,
                    parent.activity.drive));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
