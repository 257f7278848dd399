package app.base;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.util.DebugLog;

import au.com.telvito.R;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Controls the view flipping behaviour in paged activities, takes care of the history stack and allows binding of
 * clicks to navigate to pages.
*/
public class PagedActivity extends BaseActivity {
    public static final String TAG;
    private static final String KEY_PAGE_STACK = "KEY_PAGE_STACK";

    static {
        Boolean debugEnabled = DebugLog.enabled;
        TAG = PagedActivity.class.getName();
    }

    // ViewFlipper that handles showing and hiding pages within this activity.
    public ViewFlipper pageFlipper;

    // The id of the page currently being shown by page flipper
    public int currentPageId;

    // Stack containing the id of the pages the user has navigated through in this invocation of the activity.
    public Stack<Integer> pageStack = new Stack<Integer>();

    // Whether the back key should go back to the previous page within the same activity or not
    public boolean historyEnabled = true;

    // Whether new pages should be slid in instead of instantly popping into view
    public boolean animateTransitions = true;

    public final boolean hasDamageReportInStack() {
        // The stack holds page view ids, compared as boxed Integer values.
        return pageStack.contains( R.id.startdrive_damagereport_container );
    }

    /**
     * Bind a click on the view with the specified id to moving to the page with the specified id. If clearHistory is
     * true then the view stack is also cleared.
     */
    public final void bindClickToPage( int viewId, final int pageId, final boolean clearHistory ) {
        View view = findViewById( viewId );
        View page = findViewById( pageId ); // Confirm the destination page exists too
        // If either view is missing, the click is silently left unbound.
        if( view != null && page != null ) {
            view.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Order matters: the page is pushed, then trimmed away. Stack [A, B] becomes
                    // [A, B, C], then [A].
                    showPage( pageId, false );
                    if( clearHistory ) clearHistoryExceptRoot();
                }
            } );
        }
    }

    /**
     * Shows the page with the specified id. If the page isn't found, or the ViewFlipper is missing, then returns
     * false.
     */
    public final boolean showPage( int pageId, boolean back ) {

        // Don't do anything if the ViewFlipper is missing.
        if( getPageFlipper() == null ) return false;

        // Remember the page being shown.
        currentPageId = pageId;

        // Loop through pages until finding target
        for( int i = 0; i < pageFlipper.getChildCount(); ++i ) {
            View page = pageFlipper.getChildAt( i );
            if( page.getId() == pageId ) {

            	// The tag for a page is used as a page title.
            	if( page.getTag() != null && page.getTag() instanceof String ) {
            		String title = page.getTag().toString();
            		 TextView titleView = ( TextView )findViewById( R.id.actionbar_title );
                    if( titleView != null ) titleView.setText( title );
            	}
            	
            	// Animate the transition using the animation for popping Pages into view.
                if( animateTransitions ) {
                    // Going back slides pages the right way and going forward slides them the left
                    // way.
                    if( back ) {
                        pageFlipper.setInAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_in_right ) );
                        pageFlipper.setOutAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_out_right ) );
                    } else {
                        pageFlipper.setInAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_in_left ) );
                        pageFlipper.setOutAnimation( AnimationUtils.loadAnimation( this, R.anim.slide_out_left ) );
                    }
                }
                
                // Set the page to display. This should be called after assigning the animation.
                pageFlipper.setDisplayedChild( i );

                // Add the page to the stack if the history is enabled and we're not showing
                // the previous page again.
                if( historyEnabled && !back ) pageStack.push( page.getId() );

                // Let subclasses override what happens when a page is shown
                onPageShown( i, page );

                return true;
            }
        }

        return false;
    }
    
    /**
     * Called when the specified page has just been flipped into view. Default implementation is empty.
     */
    public void onPageShown( int index, View page ) {}

    /**
     * Shows the page on top of the history stack, or the start page if the history is empty.
     */
    public final void returnToPreviousPage() {

        if( pageStack.isEmpty() ) {
            // Nothing in the history, so show the start page
            int resourceId = getStartPage( R.id.vehicle_select_container );
            // The start page comes from the "start_page" extra when present, otherwise
            // vehicle_select_container.
            showPage( resourceId, false );
        } else {
            // Take the page off the top of the history and show it
            int pageId = pageStack.pop();
            showPage( pageId, false );
        }

    }

    /**
     * Clears the history so that the back button returns to the first page.
     */
    public final void clearHistoryExceptRoot() {
        while( pageStack.size() > 1 ) pageStack.pop();
    }

    /**
     * Return to the previous page in the history, or exit this activity if we're
     * already on the first page.
     */
    @Override
    public void onBackPressed() {

        // If history isn't enabled then fall back to exit
        if( !historyEnabled ) {
            // With history off, the first back press always leaves the activity.
            onLeavePage();
            super.onBackPressed();
            return;
        }

        // If we can't find the ViewFlipper then do nothing.
        if( getPageFlipper() == null ) return;

        // Remove this page, so that we can get the previous one
        if( !pageStack.isEmpty() ) pageStack.pop();

        // If there's a page to show then show it, otherwise fall back to exiting this activity
        if( !pageStack.isEmpty() ) {
            // peek, not pop, because showPage with back true does not push, so B stays as the new
            // current entry.
            showPage( pageStack.peek(), true );
        } else {

            // We've gone back past the first page, let subclasses know we're leaving it.
            onLeavePage();
            // Reached when the stack held only the current page, or nothing at all.
            super.onBackPressed();
        }
    }

    /**
     * Default implementation restores the history stack. Call super when overriding this method so that
     * the history is kept.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Recall the history stack if available
        if( savedInstanceState != null ) {
            ArrayList<Integer> pageIds = savedInstanceState.getIntegerArrayList( KEY_PAGE_STACK );
            // Saved ids are added bottom first, so the original stack order is rebuilt.
            if( pageIds != null ) pageStack.addAll( pageIds );
        }
    }

    /**
     * Default implementation preserves the page flipper history stack. Call super when overriding
     * this method so that the history is kept.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        // Copy the history stack into an ArrayList so that we can save it
        ArrayList<Integer> pageIds = new ArrayList<Integer>();
        // Stack index 0 is the bottom, so the list is stored from oldest page to newest.
        for( int i = 0; i < pageStack.size(); ++i ) {
            pageIds.add( pageStack.get( i ) );
        }
        outState.putIntegerArrayList( KEY_PAGE_STACK, pageIds );
    }

    /**
     * Called when the back key leaves this activity. Default implementation is empty.
     */
    public void onLeavePage() {}

    /**
     * Sets the page title by setting the text in the action bar.
     */
    @Override
    public final void setTitle( int titleId ) {
        // This replaces Activity.setTitle and writes into the custom action bar view. It does
        // nothing if that view is absent.
        String title = getResources().getString( titleId );
        TextView titleView = ( TextView )findViewById( R.id.actionbar_title );
        if( titleView != null ) titleView.setText( title );
    }

    /**
     * Returns the view flipper. Returns null if the ViewFlipper couldn't be found.
     */
    public final ViewFlipper getPageFlipper() {

        // Lazy get the ViewFlipper for managing the pages.
        if( pageFlipper == null ) {
            pageFlipper = ( ViewFlipper )findViewById( R.id.viewflipper );
            // The first page appears without running the in animation.
            if( pageFlipper != null ) pageFlipper.setAnimateFirstView( false );
        }

        // Show an error if the ViewFlipper wasn't found
        if( pageFlipper == null ) {
            // Logged on every call for as long as the flipper is missing, because the lookup is
            // retried each time.
            DebugLog.logDebug( TAG, "ViewFlipper with id viewflipper not found" );
        }

        return pageFlipper;
    }

    /**
     * Returns the startpage supplied in this activities intent, or the 'defaultResId' if not found.
     *
     * Any page id supplied to this instance via an Intent as an extra parameter called "start_page" will override
     * the page resource id passed to it here. This allows callers to force this activity to start
     * on a specific page instead of the one specified by default. If no 'start_page' parameter is found in the
     * pages Extra metadata then the 'defaultResId' supplied to this method is returned instead.
     */
    public final int getStartPage( int defaultResId ) {

        // Return the default if the intent has no extras
        if( getIntent().getExtras() == null ) return defaultResId;

        // If this Intent has a start_page parameter supplied then the start page should be the 
        // companion resource id specified, otherwise return the default page resource id.
        return getIntent().getExtras().getInt( "start_page", defaultResId );
    }
}
