/*
 * Fills the booking form's first-name and last-name fields from a dialog's collected values when
 * the positive button is pressed, and dismisses the dialog whatever button was pressed. The map
 * holds one inner map per field id, and the value is read from its "text" entry.
 */
package app.base;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import au.com.telvito.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AgendaDialogClickListener implements DialogInterface.OnClickListener {

    public final AddBookingActivity activity;

    public final Map<String, Map<String, String>> fields;

    public AgendaDialogClickListener(AddBookingActivity activity,
        ConcurrentHashMap<String, Map<String, String>> fields) {
        this.activity = activity;
        this.fields = fields;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppCompatActivity activity = this.activity;
        Map<String, Map<String, String>> fields = this.fields;
        // Any other button, or a null or empty map, skips straight to dismissal.
        if (which == DialogInterface.BUTTON_POSITIVE && fields != null && !fields.isEmpty()) {
            for (String id : fields.keySet()) {
                String value = fields.get(id).get("text");
                // Blank or missing text leaves the form field as it was.
                if (value == null || value.isEmpty()) {
                    continue;
                }

                // Ids are matched ignoring case, so "FIRSTNAME" also fills the first-name field;
                // any other id is ignored.
                if ("firstName".equalsIgnoreCase(id)) {
                    EditText text = activity.findViewById(R.id.add_agenda_firstname);
                    text.setText(value);
                } else if ("lastName".equalsIgnoreCase(id)) {
                    EditText text = activity.findViewById(R.id.add_agenda_lastname);
                    text.setText(value);
                }
            }
        }
        dialog.dismiss();
    }
}
