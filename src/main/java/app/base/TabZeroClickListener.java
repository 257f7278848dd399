/*
 * Sets one of two StartDriveActivity choice fields to 0 on click and recolours a pair of text
 * views, mirroring TabOneClickListener, which writes 1 to the same fields.
 */
package app.base;

import android.view.View;
import android.widget.TextView;

/**
 * Listener for when the first tab in a pair is clicked: records choice 0 and highlights the first tab.
 */
public final class TabZeroClickListener implements View.OnClickListener {

    public final int       tabIndex;
    public final StartDriveActivity panel;
    public final TextView leftView;
    public final TextView rightView;

    public TabZeroClickListener( StartDriveActivity panel, TextView leftView, TextView rightView, int tabIndex ) {
        this.tabIndex = tabIndex;
        this.panel = panel;
        this.leftView = leftView;
        this.rightView = rightView;
    }

    @Override
    public void onClick( View v ) {
        // Only 0 selects dealershipDamageChoice; any other index, negatives included, falls
        // through to customerDamageChoice.
        switch ( tabIndex ) {
            case 0:
                panel.dealershipDamageChoice = 0;
                leftView.setBackgroundColor( -11029968 );
                // The right view takes the colour that TabOneClickListener puts on the left view,
                // marking the side that was not chosen.
                rightView.setBackgroundColor( -7829368 );
                return;
            default:
                panel.customerDamageChoice = 0;
                leftView.setBackgroundColor( -11029968 );
                rightView.setBackgroundColor( -7829368 );
                return;
        }
    }

}
