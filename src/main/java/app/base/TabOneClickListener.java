/*
 * Sets one of two StartDriveActivity choice fields to 1 on click and recolours a pair of text
 * views. TabZeroClickListener writes 0 to the same fields, so the two listeners together act as a
 * two-way toggle.
 */
package app.base;

import android.view.View;
import android.widget.TextView;

/**
 * Listener for when the second tab in a pair is clicked: records choice 1 and highlights the second tab.
 */
public final class TabOneClickListener implements View.OnClickListener {

    /**
     * Picks which field is written: 0 means dealershipDamageChoice, and any other value means
     * customerDamageChoice.
     */
    public final int       tabIndex;
    public final StartDriveActivity panel;
    public final TextView leftView;
    public final TextView rightView;

    public TabOneClickListener( StartDriveActivity panel, TextView leftView, TextView rightView, int tabIndex ) {
        this.tabIndex = tabIndex;
        this.panel = panel;
        this.leftView = leftView;
        this.rightView = rightView;
    }

    @Override
    public void onClick( View v ) {
        switch ( tabIndex ) {
            case 0:
                panel.dealershipDamageChoice = 1;
                // The left view gets the same colour that TabZeroClickListener gives the right
                // view, so the side not chosen always looks alike.
                leftView.setBackgroundColor( -7829368 );
                rightView.setBackgroundColor( -3604448 );
                return;
            default:
                panel.customerDamageChoice = 1;
                leftView.setBackgroundColor( -7829368 );
                rightView.setBackgroundColor( -3604448 );
                return;
        }
    }

}
