/*
 * API callback that loads lead sources for the start drive screen and wires up the lead source
 * picker. On success it parses each entry into a LeadSource, stores the list on the screen, and
 * puts a None choice first when a lead source is not required. It then sets the lead source button
 * to open a list dialog of descriptions. Picking an item sets the button text and tint and the
 * screen's leadSourceId.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import app.core.LeadSource;
import app.forms.FormValidator;
import app.network.ApiRequest;
import app.util.AppUtils;
import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LeadSourceRequestCallback extends ApiRequest.ApiCallback2 {

    public final ActivityStartDrive drive;

    public LeadSourceRequestCallback(ActivityStartDrive drive, Context context) {
        super(context);
        this.drive = drive;
    }

    @Override
    public void onSuccess(JSONObject response) {
        super.onSuccess(response);
        JSONArray jsonArray = AppUtils.optJSONArray(response, "leadSources");
        // A missing array leaves the screen's list and button untouched.
        if (jsonArray == null) {
            return;
        }
        ArrayList<LeadSource> leadSources = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                leadSources.add(new LeadSource(jsonArray.getJSONObject(i)));
            } catch (Exception ex) {
                Log.e("o", "Given JSON object at " + i + " in the array was not a lead source!");
                leadSources.add(new LeadSource(-10, "Error - Corrupted source"));
            }
        }
        drive.leadSources = leadSources;
        //Optional lead source
        if (!drive.driveSettings.leadSourceRequired) {
            // Inserted at index 0 before the names array is built, so dialog positions match list
            // positions.
            drive.leadSources.add(0, new LeadSource(-1, "None"));
        }
        // Names are captured once here: the dialog always shows this snapshot, while the item
        // click handler reads the live list.
        String[] leadSourceNames = new String[drive.leadSources.size()];
        for (int i = 0; i < drive.leadSources.size(); i++) {
            leadSourceNames[i] = drive.leadSources.get(i).description;
        }
        final Button button = (Button) drive.findViewById(R.id.btn_driver_lead_source);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The match is on the description, so any source whose description is None also
                // clears the button text.
                if (drive.leadSources.get(which).description.equals("None")) {
                    button.setText("");
                } else {
                    button.setText(drive.leadSources.get(which).description);
                }
                FormValidator.applyInvalidButtonTint(button, true);
                drive.leadSourceId = drive.leadSources.get(which).id;
            }
        };
        
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Dialog dialog = new AlertDialog.Builder(drive).setItems(leadSourceNames, listener).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
    }

}
