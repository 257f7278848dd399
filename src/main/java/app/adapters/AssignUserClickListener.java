/*
 * Handles a pick in the staff assignment dialog. The clicked index selects a user from the same
 * sorted list the dialog's names were built from, and an UpdateBooking request sends the drive id
 * and the chosen user's id. When the request manager reports completion, the booking is marked
 * unrecorded, the user's names go into startAddress and endAddress for the test-drive row's staff
 * field, and the adapter redraws. A null user shows a short toast instead.
 */
package app.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import app.core.UserProfile;
import app.network.ApiRequest;
import app.network.RequestCallback;
import app.network.RequestManager;
import app.util.ApiEnvironments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AssignUserClickListener implements DialogInterface.OnClickListener
{
    public final AssignUserDialog owner;

    public final List users;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        final UserProfile user = (UserProfile)users.get(i);
        if (user != null)
        {
            Context context = owner.adapter.context;
            RequestManager requestManager = new RequestManager(context, new RequestManager.SuggestionConfig()
            {
                @Override
                public void onComplete()
                {
                    // Clearing isRecorded also makes actionFor stop offering ACTION_ASSIGN for
                    // this row on the next bind.
                    owner.booking.isRecorded = false;
                    owner.booking.startAddress = user.firstName;
                    owner.booking.endAddress = user.lastName;

                    owner.adapter.notifyDataSetInvalidated();
                    owner.adapter.notifyDataSetChanged();
                }
            });

            HashMap params = new HashMap<>();
            params.put("idDrive", owner.booking.driveId);
            params.put("SalesPerson_idUser", user.userId);
            params.put("isStaffAssignRequired", 0);

            UserProfile currentUser = UserProfile.loadLoggedInUser();
            String endpoint = ApiEnvironments.getBaseUrl();
            ApiRequest request = new ApiRequest("UpdateBooking", endpoint, params, currentUser, owner.booking.durationMillis);
            request.execute(new RequestCallback(requestManager, requestManager.context));
        }
        else
            Toast.makeText(owner.adapter.context, "Could not assign the selected user", Toast.LENGTH_SHORT).show();
    }

    public AssignUserClickListener(AssignUserDialog owner, ArrayList users)
    {
        this.owner  = owner;
        this.users  = users;
    }
}
