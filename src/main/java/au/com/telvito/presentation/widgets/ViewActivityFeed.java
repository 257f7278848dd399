/*
 * A swipeable feed card for one DriveInfo item: tapping the front container opens the drive
 * details, and the card can be dragged sideways. The back container holds icons that start a test
 * drive, start a loan, end a test drive on long press, or return a vehicle. onInterceptTouchEvent
 * follows horizontal drags and, on release, either slides the front off-screen and then calls
 * swapContainers, or snaps the front back. The can* checks combine the dealership's feature flags
 * with the item's car status and drive type. updateBackIcons applies those checks to the icons and
 * runs on every App listener callback while the view is attached. The touch, icon and click
 * handlers read feedItem directly, so the owner sets feedItem and position before the user
 * interacts.
 */
package au.com.telvito.presentation.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import au.com.telvito.App;
import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityDriveDetails;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import org.greenrobot.eventbus.EventBus;

import app.util.ApiEnvironments;
import app.util.AppUtils;
import app.util.DriveBundles;

import app.network.ApiRequest;

import java.util.HashMap;
import java.util.Map;

import app.core.DriveInfo;
import app.core.DriveTracker;
import app.core.FeatureFlags;
import app.core.UserProfile;

import events.DriveSelectedEvent;

import app.draw.JsonResponseHandler;

/**
 * Registers itself with App only while attached, so the icon state is refreshed by App callbacks
 * and not by any timer of its own.
 */
public class ViewActivityFeed extends FrameLayout implements App.AppListener {
    public static final int defaultPosition = 0;
    /**
     * Becomes true once horizontal travel passes touchSlop; while it is true the front container
     * follows the finger.
     */
    public boolean dragging;
    public int touchSlop;
    public int minFlingVelocity;
    public int maxFlingVelocity;
    public long animationDuration;
    /**
     * Current horizontal translation of the front container during a drag. It is reset to 0 on
     * down and on up.
     */
    public float dragOffset;
    /**
     * Total horizontal travel of the last gesture, kept after the gesture ends so
     * frontClickListener can ignore a tap that was really a swipe.
     */
    public float dragDeltaX;
    public float downX;
    /**
     * Starts at 1 so that any value below 2 counts as unmeasured; the first intercepted event then
     * replaces it with getWidth().
     */
    public int itemWidth = 1;
    /**
     * Non-null only while a gesture is being tracked. It is obtained on down and recycled on up or
     * on the next down.
     */
    public VelocityTracker velocityTracker;

    public DriveInfo feedItem = null;

    /**
     * Stays -1 until the owner assigns it; it is passed on in DriveSelectedEvent.
     */
    public int position = -1;

    /**
     * After each swap, frontContainer and backContainer trade references, so neither field is tied
     * to a fixed layout id.
     */
    public ViewGroup frontContainer;

    public ViewGroup backContainer;

    public ViewActivityFeed(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum, so only fast flicks count as flings. For example, a
        // system value of 50 px/s would require at least 800 px/s.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // Duration of the dismiss and snap-back animations, taken from the platform's short
        // animation time.
        animationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Returns a freshly built FeatureFlags when there is no item, no logged-in user or no matching
     * dealership, so callers can always call hasFlag on the result.
     */
    private final FeatureFlags getDealershipFeatureSettings() {
        FeatureFlags fs = new FeatureFlags();
        if (feedItem != null && UserProfile.loadLoggedInUser() != null) {
            UserProfile.Dealership dealership = UserProfile.loadLoggedInUser().findDealership(feedItem.dealershipId);
            if (dealership != null) {
                fs = dealership.getFeatureSettings();
            }
        }
        return fs;
    }

    /**
     * Drive type 4 is never returnable. Otherwise, car status must be 2 or 7, and the in-progress
     * type must be 2 or 3, or 1 without an accompanied drive. For example, status 7 with
     * in-progress type 1 and an accompanied drive gives false.
     */
    public final boolean canReturnVehicle() {
        if (feedItem != null && feedItem.driveType == 4) {
            return false;
        }

        if (feedItem != null) {
            int carInProgressType = feedItem.carDriveTypeInProgress;
            int carStatus = feedItem.carStatus;
            return (carStatus == 2 || carStatus == 7) &&
                    ((carInProgressType == 2 || carInProgressType == 3) ||
                            (carInProgressType == 1 && !feedItem.carAccompaniedDriveInProgress));
        }
        return false;
    }

    /**
     * Requires dealership flag 8 or 16. Drive type 4 then passes whatever the car status is; any
     * other item needs car status 1 or 5.
     */
    public final boolean canLoan() {
        FeatureFlags fs = getDealershipFeatureSettings();
        boolean hasLoanFlag =
                fs.hasFlag(8)
                        || fs.hasFlag(16);

        if (!hasLoanFlag) return false;

        if (feedItem != null && feedItem.driveType == 4) {
            return true;
        }

        if (feedItem == null) {
            return false;
        }

        int carStatus = feedItem.carStatus;

        return (carStatus == 1 || carStatus == 5);
    }

    /**
     * Requires dealership flag 4. Drive type 4 then passes directly; any other item also needs no
     * active DriveTracker and car status 1 or 5.
     */
    public final boolean canTestDrive() {
        boolean testDriveFlag = getDealershipFeatureSettings().hasFlag(4);
        if (testDriveFlag == false) {
            return false;
        }

        if (feedItem != null && feedItem.driveType == 4) {
            return true;
        }

        if (feedItem != null && !DriveTracker.isActive()) {
            int carStatus = feedItem.carStatus;
            return carStatus == 1 || carStatus == 5;
        }

        return false;
    }

    /**
     * Brings the back container forward and clears both translations, then exchanges the two
     * references. feedItem.loaded therefore flips on each swap and is true only when the layout's
     * original front container is in front.
     */
    public final void swapContainers(boolean invalidate) {
        backContainer.bringToFront();
        backContainer.setTranslationX(0);
        frontContainer.setTranslationX(0);
        if (invalidate) {
            invalidate();
        }
        ViewGroup c = frontContainer;
        frontContainer = backContainer;
        backContainer = c;
        if (feedItem != null) {
            feedItem.loaded = frontContainer.getId() == R.id.feed_item_front_container;
        }
    }

    /**
     * Updates the back icons based on the state of the car
     */
    public final void updateBackIcons() {
        // The test drive icon is only dimmed, never disabled, so its click still arrives and is
        // stopped by the canTestDrive check in its handler.
        findViewById(R.id.feed_item_back_icon_testdrive).setAlpha(canTestDrive() ? 1.0f : 0.3f);

        ImageView imgView = (ImageView) findViewById(R.id.feed_item_back_icon_testdrive);

        {
            // Car status 5 selects the red variant of the test drive icon, and the same rule is
            // applied to the loan icon below.
            boolean isRed = (feedItem.carStatus == 5);
            if (isRed) {
                imgView.setImageResource(R.drawable.ic_steeringwheel_large_red);
            } else {
                imgView.setImageResource(R.drawable.ic_steeringwheel_large);
            }
        }


        ImageView imgView2 = (ImageView) findViewById(R.id.feed_item_back_icon_loan);

        {
            boolean isRed = (feedItem.carStatus == 5);
            if (isRed) {
                imgView2.setImageResource(R.drawable.ic_vehicle_loan_large_red);
            } else {
                imgView2.setImageResource(R.drawable.ic_vehicle_loan_large);
            }
        }

        // Unlike the test drive icon, the loan and return icons are also disabled, so they receive
        // no clicks while unavailable.
        boolean canLoan = canLoan();
        View loanView = findViewById(R.id.feed_item_back_icon_loan);
        if (loanView != null) {
            loanView.setEnabled(canLoan);
            loanView.setAlpha(canLoan ? 1.0f : 0.3f);
        }

        boolean canReturnVehicle = canReturnVehicle();
        View returnView = findViewById(R.id.feed_item_back_icon_return);
        if (returnView != null) {
            returnView.setEnabled(canReturnVehicle);
            returnView.setAlpha(canReturnVehicle ? 1.0f : 0.3f);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        App inst = App.instance;
        // The contains check keeps repeated attaches from adding a second entry, which would
        // otherwise run updateBackIcons more than once per App callback.
        if (!inst.listeners.contains(this)) {
            inst.listeners.add(this);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing on detach stops App from calling back into a view that is no longer on screen.
        App.instance.listeners.remove(this);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        frontContainer = (ViewGroup) findViewById(R.id.feed_item_front_container);

        frontContainer.setOnClickListener(frontClickListener);

        // For drive type 5 the back container field stays null and no back icon handlers are
        // wired. onInterceptTouchEvent never tracks that type either, so no swipe reaches
        // swapContainers.
        if (feedItem == null || feedItem.driveType != 5) {

            backContainer = (ViewGroup) findViewById(R.id.feed_item_back_container);

            findViewById(R.id.feed_item_back_icon_testdrive).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checked again at click time because the icon is only dimmed, not disabled,
                    // when a test drive is not allowed.
                    if (!canTestDrive()) return;
                    final Context context = getContext();
                    AppUtils.ResultCallback resultCallback = new AppUtils.ResultCallback() {
                        @Override
                        public final void onCancel() {
                        }

                        @Override
                        public final void onResult(boolean forceTradePlate) {
                            Bundle bundle = new Bundle();
                            bundle.putString("purpose", "purpose_testdrive");
                            bundle.putInt("start_page", R.id.startdrive_vehicle_check);
                            bundle.putLong("car_id", feedItem.carId);
                            bundle.putLong("dealership_id", feedItem.dealershipId);
                            bundle.putBoolean("forceTradePlate", forceTradePlate);
                            AppUtils.startActivitySafe(context, ActivityStartDrive.class, bundle);
                        }
                    };

                    // Only when the eligibility check calls onResult does ActivityStartDrive open
                    // at the vehicle check page, carrying the car, dealership and the
                    // forceTradePlate value chosen by the check.
                    AppUtils.checkStartDriveEligibility(context, feedItem, false, true, resultCallback);
                }
            });

            findViewById(R.id.feed_item_back_icon_testdrive).setOnLongClickListener(new OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    // Only drive type 1 with drive status 1 can be ended. The handler returns true
                    // in every case, so the long press is always consumed and no click follows it.
                    if (feedItem.driveType != 1 || feedItem.driveStatus != 1) return true;

                    // A drive running on this device cannot be ended from the feed
                    DriveTracker tracker = DriveTracker.instance;
                    if (tracker != null && tracker.driveId == feedItem.idDrive) {
                        AppUtils.createOkDialog(getContext(), "End test drive not permitted", "This test drive is currently being conducted on this device, you are not permitted to end this test drive.").show();
                        return true;
                    }

                    final Context context = getContext();
                    // On confirmation, sends a cancelDrive request with the drive id for the
                    // item's dealership, and the JsonResponseHandler receives the same drive id.
                    AppUtils.createYesNoDialog(context, "End test drive", "Are you sure you want to end the test drive?", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            long driveId = feedItem.idDrive;
                            long dealershipId = feedItem.dealershipId;
                            Map<String, Long> map = new HashMap<String, Long>();
                            map.put("idDrive", driveId);
                            String mode = "cancelDrive";
                            UserProfile userProfile = UserProfile.loadLoggedInUser();
                            String baseUrl = ApiEnvironments.getBaseUrl();
                            ApiRequest request = new ApiRequest(mode, baseUrl, map, userProfile, dealershipId);


                            request.execute(new JsonResponseHandler(getContext(), driveId));
                        }
                    }, null).show();

                    return true;
                }
            });


            findViewById(R.id.feed_item_back_icon_loan).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canLoan()) return;
                    final Context context = getContext();
                    AppUtils.ResultCallback resultCallback = new AppUtils.ResultCallback() {
                        @Override
                        public final void onCancel() {
                        }

                        @Override
                        public final void onResult(boolean forceTradePlate) {
                            Bundle bundle = new Bundle();
                            bundle.putString("purpose", "purpose_loan_or_selfloan");
                            bundle.putInt("start_page", R.id.startdrive_vehicle_check);
                            bundle.putLong("car_id", feedItem.carId);
                            bundle.putLong("dealership_id", feedItem.dealershipId);
                            bundle.putBoolean("forceTradePlate", forceTradePlate);
                            AppUtils.startActivitySafe(context, ActivityStartDrive.class, bundle);
                        }
                    };
                    // Same flow as the test drive icon, except that the eligibility check gets
                    // true as its third argument and the purpose is purpose_loan_or_selfloan.
                    AppUtils.checkStartDriveEligibility(context, feedItem, true, true, resultCallback);
                }
            });

            findViewById(R.id.feed_item_back_icon_return).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!canReturnVehicle()) return;
                    // The return action hands the whole item to DriveBundles.openEndDrive rather
                    // than building a bundle here.
                    DriveBundles.openEndDrive(getContext(), feedItem);
                }
            });
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Shifts the event's local coordinates by the current drag offset before any handling.
        // downX and the deltas are read with getRawX.
        ev.offsetLocation(dragOffset, 0);

        if (itemWidth < 2) {
            itemWidth = getWidth();
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getRawX();
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                velocityTracker = null;
                dragOffset = 0;
                dragging = false;

                // Drive type 5 gets no tracker, so the MOVE and UP branches below do nothing for
                // it.
                if (feedItem.driveType != 5) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(ev);
                }

                break;
            }

            case MotionEvent.ACTION_UP: {
                // Stored even when no tracker exists, so the click listener always sees the travel
                // of the latest gesture.
                dragDeltaX = ev.getRawX() - downX;

                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                    boolean dismiss = false;
                    boolean dismissRight = false;
                    // Travel beyond half the width dismisses in the drag direction. For example,
                    // with width 1000 a drag of -600 dismisses to the left.
                    if (Math.abs(dragDeltaX) > itemWidth / 2) {
                        dismiss = true;
                        dismissRight = dragDeltaX > 0;
                    } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                            && absVelocityY < absVelocityX) {

                        // A fling counts only when its speed is within bounds, it is more
                        // horizontal than vertical, and it points the same way as the drag.
                        // Velocity -2000 with delta -100 dismisses; velocity 2000 with delta -100
                        // does not.
                        dismiss = velocityX < 0 == dragDeltaX < 0;
                        if (this.velocityTracker.getXVelocity() > 0) {
                            dismissRight = true;
                        }
                    }


                    if (dismiss) {
                        // Slides the front a full width off-screen, and only after the animation
                        // ends are the containers swapped.
                        frontContainer.animate()
                                .translationX(dismissRight ? itemWidth : -itemWidth)
                                .setDuration(animationDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public final void onAnimationEnd(Animator animation) {
                                        swapContainers(true);
                                    }
                                });
                    } else {
                        // The listener is cleared because ViewPropertyAnimator keeps its listener
                        // between animations; otherwise a snap-back would also trigger a swap.
                        frontContainer.animate()
                                .translationX(0)
                                .setDuration(animationDuration)
                                .setListener(null);
                    }

                    // The tracker is released here, or at the next ACTION_DOWN when a gesture
                    // never ends in ACTION_UP.
                    velocityTracker.recycle();
                    velocityTracker = null;
                    dragOffset = 0;
                    downX = 0;
                    dragging = false;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(ev);
                float deltaX = ev.getRawX() - downX;
                // Past the slop, the parent is told not to intercept, and a synthetic
                // ACTION_CANCEL carrying the pointer index goes to this view's onTouchEvent to
                // clear any pending press.
                if (Math.abs(deltaX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(ev);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                // Once dragging has started, the front container tracks the finger even if it
                // later moves back within the slop.
                if (dragging) {
                    dragOffset = deltaX;
                    frontContainer.setTranslationX(dragOffset);
                }
                break;
            }
        }
        // Always returns false, so children keep receiving every event and the swipe works by
        // watching the stream, not by taking it over.
        return false;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Looks the back container up by id rather than through the field, so the layout's back
        // container is resized whichever side is currently in front.
        ViewGroup backContainer = (ViewGroup) findViewById(R.id.feed_item_back_container);
        backContainer.setLayoutParams(new LayoutParams(w, h));
    }

    public OnClickListener frontClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() != R.id.feed_item_front_container) return;

            // Only allow the click to fire if the view has been slid less than 10 DP
            int dragDeltaDP = (int) ((int) Math.abs(dragDeltaX) / Resources.getSystem().getDisplayMetrics().density);
            if (dragDeltaDP >= 10) {
                return;
            }

            if (feedItem == null) {
                return;
            }

            // Any earlier sticky selection is removed before the new one is posted, so
            // ActivityDriveDetails finds only the latest position and item.
            EventBus.getDefault().removeStickyEvent(DriveSelectedEvent.class);
            EventBus.getDefault().postSticky(new DriveSelectedEvent(position, feedItem));

            AppUtils.startActivitySafe(getContext(), ActivityDriveDetails.class, null);
        }
    };

    @Override
    public final void onStart2() {
        // Every App callback, whatever its event code, simply re-evaluates the back icons from the
        // current feedItem.
        updateBackIcons();
    }

    @Override
    public final void onEvent2(int eventCode) {
        updateBackIcons();
    }

    @Override
    public final void onEventCode(int eventCode) {
        updateBackIcons();
    }
}
