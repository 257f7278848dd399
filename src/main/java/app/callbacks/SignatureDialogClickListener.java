/*
 * Answers two signature dialogs, chosen by the mode given at construction. In mode 0 the chosen
 * item picks a route: item 0 shows verbal confirmation, item 1 shows the remote request dialog,
 * and any other index does nothing. Every other mode resets the activity's lastLoadedId to -1.
 * Both paths dismiss the dialog afterwards.
 */
package app.callbacks;

import android.content.DialogInterface;

import au.com.telvito.presentation.activities.ActivitySignature;

import java.util.ArrayList;

public final class SignatureDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final ActivitySignature signature;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                ActivitySignature signature = this.signature;
                ArrayList<?> listeners = ActivitySignature.listeners;

                switch (which) {
                    case 0: {
                        signature.showVerbalConfirmation();
                        break;
                    }
                    case 1: {
                        signature.showRemoteRequestDialog();
                        break;
                    }
                    default:
                        break;
                }

                dialog.dismiss();

                break;
            }
            default: {
                ActivitySignature signature = this.signature;

                // SignatureRetrieveDialogListener sends lastLoadedId as idRemoteSignature, so a
                // retrieve made after this reset sends -1.
                signature.lastLoadedId = -1L;

                dialog.dismiss();

                break;
            }
        }
    }

    public SignatureDialogClickListener(ActivitySignature signature, int i) {
        this.mode = i;
        this.signature = signature;
    }
}
