/*
 * Feeds an expandable agenda list where each group is one day of activities and each child is one
 * booking row with a round action button. The hosting context supplies the purpose name. That name
 * picks between the loan layout and the test-drive layout, and it decides which action a row
 * offers: loan out, return, test drive, loan in or assign. Row buttons are wired to small listener
 * classes that keep the row's holder and call the static performAction, which opens the matching
 * screen, loads users for assignment or shows a toast. applyFilter rebuilds each group's visible
 * activityView from its full activities list and then tells the list to redraw.
 */
package app.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import app.base.Named;
import app.core.ActivityEntry;
import app.core.DayActivities;
import app.network.UserQueryService;
import app.util.AppUtils;
import app.util.DriveBundles;
import app.util.IntArrayUtils;

import au.com.telvito.App;
import au.com.telvito.R;
import au.com.telvito.presentation.activities.ActivityAgenda;
import au.com.telvito.presentation.activities.ActivityBookingUpdate;
import au.com.telvito.presentation.activities.ActivityStartDrive;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class AgendaListAdapter extends BaseExpandableListAdapter
{
    /**
     * One entry per day. Each entry holds the full activities list and the activityView list that
     * getChild, getChildrenCount and getChildView read, and applyFilter replaces activityView.
     */
    public List<DayActivities>  groups = new ArrayList<>();
    /**
     * The last query and mode given to applyFilter. Mode 1 applies no category filter, which is
     * why the constructor starts filterMode at 1.
     */
    public String               filterText = "";
    /**
     * Midnight of the day the adapter was built. getGroupView measures each header's date against
     * it, so the yesterday, today and tomorrow labels stay tied to that day for the life of this
     * adapter.
     */
    public Calendar             today;
    public int                  filterMode;

    public Context          context;
    /**
     * The same object as context, cast in the constructor. The add button in getGroupView casts
     * context again instead of using this field.
     */
    public GroupAddListener listener;

    /**
     * Name of the hosting agenda. "purpose_testcal" selects the test-drive layout, header count
     * and actions, and "purpose_loancal" selects the loan actions. Any other name gives
     * ACTION_NONE rows in the loan layout.
     */
    public String           purpose;

    /**
     * These action codes are stored in the row holders and passed to performAction.
     * ConflictDialogListener, TestDriveConflictListener and the resolve and start listeners pass
     * 4, 1 and 7 as literals, so renumbering these constants changes what those listeners do.
     */
    private final static int ACTION_TEST_DRIVE  = 1;
    private final static int ACTION_LOAN_IN     = 2;
    private final static int ACTION_ASSIGN      = 3;
    private final static int ACTION_LOAN_OUT    = 4;
    private final static int ACTION_RETURN      = 5;
    private final static int ACTION_NONE        = 6;
    private final static int ACTION_RESOLVE     = 7;
    private final static int ACTION_EXPIRED     = 8;

    /**
     * Implemented by the hosting screen to react to a day header's add button; it receives that
     * header's group.
     */
    public interface GroupAddListener
    {
        void onAddClick(DayActivities group);
    }

    public AgendaListAdapter(Context context)
    {
        super();

        // Rounded down to midnight so that the day offsets in getGroupView come out as whole days.
        today = Calendar.getInstance();
        AppUtils.setStartOfDay(today);

        this.filterMode = 1;
        this.context    = context;
        // Both casts throw ClassCastException unless the context is an ActivityAgenda that also
        // implements GroupAddListener.
        this.listener   = (AgendaListAdapter.GroupAddListener)context;
        this.purpose    = ((ActivityAgenda)context).getName();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public boolean hasStableIds()
    {
        // Ids are plain positions, and these shift whenever applyFilter changes the visible lists.
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Reads the filtered activityView, not the full list. It returns null instead of throwing
        // when that list is unset or the index is past its end, and getChildView relies on that
        // null.
        DayActivities group = groups.get(groupPosition);
        if ((group.activityView != null) && (group.activityView.size() > childPosition))
            return group.activityView.get(childPosition);

        return null;
    }

    /**
     * Looks the row up again by its group and child index at click time, so it acts on whatever
     * activityView holds at that moment, then dispatches on the action code. ACTION_NONE,
     * ACTION_EXPIRED and any unknown code do nothing.
     */
    public static void performAction(final AgendaListAdapter agenda, int groupPosition, int childPosition, final int action)
    {
        final ActivityEntry activity = (ActivityEntry)agenda.getChild(groupPosition, childPosition);
        switch (action)
        {
            case ACTION_RESOLVE:
            {
                // Opens the booking update screen with a drive bundle built from the row's car and
                // drive ids, its duration and distance values, and this agenda's purpose.
                AppUtils.startActivitySafe
                (
                    agenda.context,
                    ActivityBookingUpdate.class,
                    DriveBundles.buildDriveBundle
                    (
                        true,
                        agenda.purpose,
                        activity.durationMillis,
                        activity.distanceKm,
                        null,
                        null,
                        activity.carId,
                        activity.driveId
                    )
                );

                break;
            }

            case ACTION_ASSIGN:
            {
                // Loading is asynchronous: AssignUserDialog receives the users and shows the
                // picker, and its click listener sends the assignment.
                UserQueryService query = new UserQueryService(agenda.context, new AssignUserDialog(agenda, activity));
                query.loadUsers(activity.durationMillis);
                break;
            }

            case ACTION_LOAN_IN:
            case ACTION_RETURN:
            {
                // Only a drive whose status is 1 can be opened for return or loan in; any other
                // status shows a long toast instead.
                if (activity.driveStatus == 1)
                    DriveBundles.fetchAndOpenDrive(agenda.context, activity.durationMillis, activity.driveId);
                else
                    Toast.makeText(agenda.context, "Drive not in progress and cannot be returned at this time.", Toast.LENGTH_LONG).show();
                break;
            }

            case ACTION_TEST_DRIVE:
            case ACTION_LOAN_OUT:
            {
                Context context     = agenda.context;
                long driveId        = activity.driveId;
                // The row's durationMillis is sent as dealership_id here. It is the same value the
                // other cases pass to loadUsers and fetchAndOpenDrive.
                long dealershipId   = activity.durationMillis;
                // True for any non-empty rego string.
                boolean hasCarRego  = !activity.carRego.isEmpty();

                // Only the loan calendars keep the loan purpose, everything else starts a test drive
                Named named = (Named)context;
                String drivePurpose = "purpose_loan_or_selfloan";
                // For example, a context named "purpose_loancal" keeps "purpose_loan_or_selfloan".
                // A context named "purpose_testcal", or a null context, gets "purpose_testdrive".
                if (named != null)
                {
                    switch (named.getName())
                    {
                        case "purpose_loancal":
                        case "purpose_loan_or_selfloan":
                            break;

                        default:
                            drivePurpose = "purpose_testdrive";
                            break;
                    }
                }
                else
                    drivePurpose = "purpose_testdrive";

                Bundle bundle = new Bundle();
                // These key names must match what ActivityStartDrive reads from its extras.
                bundle.putBoolean("KEY_RESTORE_FROM_EXTRAS", true);
                bundle.putBoolean("fetch_car_by_id", true);
                bundle.putLong("drive_id", driveId);
                bundle.putLong("dealership_id", dealershipId);
                bundle.putBoolean("hasCarRego", hasCarRego);
                bundle.putBoolean("validate_before_start_drive", true);
                bundle.putString("purpose", drivePurpose);
                AppUtils.startActivitySafe(context, ActivityStartDrive.class, bundle);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Cached row views plus the row's current action and indices. getChildView rewrites the action
     * and indices on every bind, and the click listeners read them at click time, so a recycled
     * row acts on its latest item.
     */
    public final static class ListItemHolder
    {
        public TextView  labelView, overriderView;
        public TextView  timeView, phoneView, driverView, regoView, activityView;
        public ImageView actionButton;

        public int action;
        public boolean actionDisabled;
        public int groupIndex, childIndex;
    }

    /**
     * Plays the same role as ListItemHolder for the test-drive layout, which adds staff, dealer
     * and model fields and has no override labels.
     */
    public final static class TestDriveItemHolder
    {
        public TextView  timeView, phoneView, driverView, regoView, activityView, staffView, dealerView, modelView;
        public ImageView actionButton;

        public int action;
        public boolean actionDisabled;
        public int groupIndex, childIndex;
    }

    /**
     * Picks the row's action from purpose and the activity's type. For example, in
     * "purpose_testcal" a recorded activity gives ACTION_ASSIGN whatever its type, and an
     * unrecorded one whose type matches 2 gives ACTION_TEST_DRIVE. Any other purpose, or a type
     * that matches neither value, leaves ACTION_NONE.
     */
    private int actionFor(ActivityEntry activity)
    {
        int action = ACTION_NONE;

        int type = activity.type;

        switch (purpose)
        {
            case "purpose_loancal":
            {
                // The check against 2 runs first, so a type for which both checks succeed gets
                // ACTION_LOAN_OUT rather than ACTION_RETURN.
                if (IntArrayUtils.matches(type, 2))
                    action = ACTION_LOAN_OUT;
                else
                if (IntArrayUtils.matches(type, 1))
                    action = ACTION_RETURN;

                break;
            }

            case "purpose_testcal":
            {
                // Being recorded decides the action before the type is looked at, so an unassigned
                // booking always offers assignment first.
                if (activity.isRecorded)
                    action = ACTION_ASSIGN;
                else
                {
                    if (IntArrayUtils.matches(type, 2))
                        action = ACTION_TEST_DRIVE;
                    else
                    if (IntArrayUtils.matches(type, 1))
                        action = ACTION_LOAN_IN;
                }

                break;
            }
        }

        return action;
    }

    /**
     * ACTION_NONE, ACTION_RESOLVE, ACTION_EXPIRED and any unknown code give an empty label. Loan
     * in and return share one string.
     */
    private static String actionLabel(int action)
    {
        String label = "";
        switch (action)
        {
            case ACTION_NONE:
                break;

            case ACTION_LOAN_IN:
            case ACTION_RETURN:
                label = App.instance.getResources().getString(R.string.agenda_listitem_loan_in);
                break;

            case ACTION_LOAN_OUT:
                label = App.instance.getResources().getString(R.string.agenda_listitem_loan_out);
                break;

            case ACTION_TEST_DRIVE:
                label = App.instance.getResources().getString(R.string.agenda_listitem_test_drive);
                break;

            case ACTION_ASSIGN:
                label = App.instance.getResources().getString(R.string.agenda_listitem_assign);
                break;

            default:
                break;
        }

        return label;
    }

    /**
     * Maps an action to its round button drawable. The default blue start icon covers
     * ACTION_TEST_DRIVE, ACTION_LOAN_OUT and ACTION_NONE.
     */
    private Drawable actionIcon(int action)
    {
        int id;
        switch (action)
        {
            case ACTION_LOAN_IN:
            case ACTION_RETURN:
                id = R.drawable.button_round_green_return;
                break;

            case ACTION_ASSIGN:
                id = R.drawable.button_round_orange_assign;
                break;

            case ACTION_RESOLVE:
                id = R.drawable.button_round_red_resolve;
                break;

            case ACTION_EXPIRED:
                id = R.drawable.button_round_red_expired;
                break;

            default:
                id = R.drawable.button_round_blue_start;
                break;
        }

        return ResourcesCompat.getDrawable(context.getResources(), id, null);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    /**
     * Binds one booking row. While purpose stays the same, every recycled view carries the
     * matching holder type in its tag. The button is first wired to the row's own action and then
     * overridden in this order: no car, manual, automatic. The last check that matches sets the
     * final icon and listener.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final ListItemHolder      holder0;
        final TestDriveItemHolder holder1;

        final ActivityEntry activity = (ActivityEntry)getChild(groupPosition, childPosition);
        // A missing child is drawn as an empty plain View.
        if (activity != null)
        {
            if (!purpose.equals("purpose_testcal"))
            {
                if (convertView == null)
                {
                    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.agenda_listitem, null);

                    holder0 = new ListItemHolder();
                    holder0.labelView           = (TextView)convertView.findViewById(R.id.agenda_item_overrider_label);
                    holder0.overriderView       = (TextView)convertView.findViewById(R.id.agenda_item_overrider);
                    holder0.timeView            = (TextView)convertView.findViewById(R.id.agenda_item_time);
                    holder0.phoneView           = (TextView)convertView.findViewById(R.id.agenda_item_phone);
                    holder0.driverView          = (TextView)convertView.findViewById(R.id.agenda_item_driver);
                    holder0.regoView            = (TextView)convertView.findViewById(R.id.agenda_item_rego);
                    holder0.activityView        = (TextView)convertView.findViewById(R.id.agenda_item_activity);
                    holder0.actionButton        = (ImageView)convertView.findViewById(R.id.agenda_list_action_button);

                    convertView.setTag(holder0);
                }
                else
                    holder0 = (ListItemHolder)convertView.getTag();

                // Every field is rewritten on each bind because the holder belongs to a recycled
                // view that last showed another row.
                holder0.action      = actionFor(activity);
                holder0.timeView.setText(activity.timeString);
                holder0.phoneView.setText(activity.driverPhone);
                holder0.driverView.setText(String.format("%s %s", activity.driverFirstName, activity.driverLastName));
                holder0.regoView.setText(activity.carRego);
                holder0.groupIndex  = groupPosition;
                holder0.childIndex  = childPosition;

                holder0.activityView.setText(actionLabel(holder0.action));

                // Only a return whose drive status is not 1 disables the button. performAction
                // repeats the same status check and shows a toast.
                holder0.actionDisabled = ((activity.driveStatus != 1) && (holder0.action == ACTION_RETURN));
                holder0.actionButton.setImageDrawable(actionIcon(holder0.action));
                // A recycled row drops the previous item's override listener and labels.
                holder0.actionButton.setOnClickListener(new ChildActionListener(this, holder0));
                holder0.labelView.setVisibility(View.GONE);
                holder0.overriderView.setVisibility(View.GONE);

                // A row without a car (carId -1) shows the orange assign icon, but its
                // StartDriveListener sends action 7, the resolve action.
                if (activity.carId == -1L)
                {
                    holder0.actionButton.setImageDrawable(actionIcon(3));
                    holder0.actionButton.setOnClickListener(new StartDriveListener(this, holder0));
                }

                // Manual rows show the override label and notes and switch the button to resolve,
                // replacing the no-car wiring above.
                if (activity.isManual)
                {
                    holder0.labelView.setVisibility(View.VISIBLE);
                    holder0.overriderView.setVisibility(View.VISIBLE);
                    holder0.overriderView.setText(activity.notes);

                    holder0.actionButton.setImageDrawable(actionIcon(7));
                    holder0.actionButton.setOnClickListener(new ResolveDriveListener(this, holder0));
                }

                // Automatic rows take the expired icon and the conflict dialog, which then runs
                // the loan-out action. As the last check, this wins over the no-car and manual
                // wiring.
                if (activity.isAutomatic)
                {
                    holder0.actionButton.setImageDrawable(actionIcon(8));
                    holder0.actionButton.setOnClickListener(new ConflictDialogListener(this, holder0));
                }

                // Both branches are set explicitly because a recycled button may still hold the
                // previous row's disabled state and half alpha.
                if (holder0.actionDisabled)
                {
                    holder0.actionButton.setEnabled(false);
                    holder0.actionButton.setAlpha(0.50f);
                }
                else
                {
                    holder0.actionButton.setEnabled(true);
                    holder0.actionButton.setAlpha(1.00f);
                }
            }
            else
            {
                // The test-drive layout follows the same pattern with its own holder; it has no
                // manual override and no resolve icon.
                if (convertView == null)
                {
                    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.agenda_listitem_test_drive, null);

                    holder1 = new TestDriveItemHolder();
                    holder1.timeView            = (TextView)convertView.findViewById(R.id.agenda_item_time);
                    holder1.modelView           = (TextView)convertView.findViewById(R.id.agenda_item_model);
                    holder1.dealerView          = (TextView)convertView.findViewById(R.id.agenda_item_dealer);
                    holder1.phoneView           = (TextView)convertView.findViewById(R.id.agenda_item_phone);
                    holder1.driverView          = (TextView)convertView.findViewById(R.id.agenda_item_driver);
                    holder1.regoView            = (TextView)convertView.findViewById(R.id.agenda_item_rego);
                    holder1.staffView           = (TextView)convertView.findViewById(R.id.agenda_item_staff);
                    holder1.activityView        = (TextView)convertView.findViewById(R.id.agenda_item_activity);
                    holder1.actionButton        = (ImageView)convertView.findViewById(R.id.agenda_list_action_button);

                    convertView.setTag(holder1);
                }
                else
                    holder1 = (TestDriveItemHolder)convertView.getTag();

                holder1.action      = actionFor(activity);
                holder1.timeView.setText(activity.timeString);
                holder1.modelView.setText(activity.carModel);
                holder1.dealerView.setText(activity.distanceKm);
                holder1.phoneView.setText(activity.driverPhone);
                holder1.driverView.setText(String.format("%s %s", activity.driverFirstName, activity.driverLastName));
                holder1.regoView.setText(activity.carRego);
                holder1.groupIndex  = groupPosition;
                holder1.childIndex  = childPosition;

                holder1.actionDisabled = ((activity.driveStatus != 1) && (holder1.action == ACTION_RETURN));
                holder1.activityView.setText(actionLabel(holder1.action));
                holder1.actionButton.setImageDrawable(actionIcon(holder1.action));
                holder1.actionButton.setOnClickListener(new TestDriveActionListener(this, holder1));

                if (activity.carId == -1L)
                {
                    holder1.actionButton.setImageDrawable(actionIcon(3));
                    holder1.actionButton.setOnClickListener(new TestDriveStartListener(this, holder1));
                }

                // A recorded booking has no staff yet. After assignment, AssignUserClickListener
                // stores the staff first and last names in startAddress and endAddress, and this
                // line shows them.
                if (activity.isRecorded)
                    holder1.staffView.setText("Unassigned");
                else
                    holder1.staffView.setText(String.format("%s %s", activity.startAddress, activity.endAddress));

                // Enabled state is set before the automatic check, so an automatic row keeps
                // whatever enabled state the return rule gave it.
                if (holder1.actionDisabled)
                {
                    holder1.actionButton.setEnabled(false);
                    holder1.actionButton.setAlpha(0.50f);
                }
                else
                {
                    holder1.actionButton.setEnabled(true);
                    holder1.actionButton.setAlpha(1.00f);
                }

                // Automatic rows get the conflict dialog, which runs ACTION_TEST_DRIVE after the
                // user confirms.
                if (activity.isAutomatic)
                {
                    holder1.actionButton.setImageDrawable(actionIcon(8));
                    holder1.actionButton.setOnClickListener(new TestDriveConflictListener(this, holder1));
                }
            }

            return convertView;
        }

        return new View(context);
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Counts the filtered activityView. Unlike getChild there is no null check here, so every
        // group needs activityView set; applyFilter sets it.
        return groups.get(groupPosition).activityView.size();
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount()
    {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    /**
     * Builds a day header with a count, a relative or display date, and the add button. It also
     * expands the group each time the header is drawn, so every day is reopened on redraw.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.agenda_list_header, null);
        }

        TextView dateView       = (TextView)convertView.findViewById(R.id.list_header_date);
        TextView driverCount    = (TextView)convertView.findViewById(R.id.available_car);
        final DayActivities group = (DayActivities)getGroup(groupPosition);
        Button addButton        = (Button) convertView.findViewById(R.id.list_header_add_button);

        final String purpose      = this.purpose;

        // Loan calendars show the group's availableCars value. The test-drive calendar counts the
        // currently visible rows, so filtering changes that number.
        if (!purpose.equals("purpose_testcal"))
            driverCount.setText(String.format("%s Available", group.availableCars.intValue()));
        else
            driverCount.setText(String.format("%s Booked", group.activityView.size()));

        Calendar dateTime   = today;
        Calendar dealership = null;
        Calendar parsed     = Calendar.getInstance();
        // Date stamps are read in the form "yyyy-MM-dd HH:mm:ss" with an English locale, so
        // parsing does not depend on the device language.
        DateFormat format   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try
        {
            parsed.setTime(format.parse(group.dateStamp));
            dealership = parsed;
        }
        catch (ParseException e)
        {
            // a malformed date leaves the calendar unset
        }
        AppUtils.setStartOfDay(dealership);

        // Both calendars are at midnight, so rounding the division gives whole days even across a
        // daylight saving change. For example,
        // 86,400,000 ms ahead divided by DAY_IN_MILLIS gives 1, which is labelled "tomorrow".
        int dayOffset = (int)Math.round((double)(dealership.getTimeInMillis() - dateTime.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);

        // Offsets -1, 0 and 1 show the yesterday, today and tomorrow strings. Any other offset,
        // such as 2 or -5, falls back to the group's displayDate.
        switch (dayOffset)
        {
            case -1:
                dateView.setText(context.getResources().getString(R.string.feed_item_yesterday));
                break;

            case 0:
                dateView.setText(context.getResources().getString(R.string.feed_item_today));
                break;

            case 1:
                dateView.setText(context.getResources().getString(R.string.feed_item_tomorrow));
                break;

            default:
                dateView.setText(group.displayDate);
                break;
        }

        // At click time the listener is looked up through context, and it receives this header's
        // group.
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((GroupAddListener)context).onAddClick(group);
            }
        });

        // Expects the parent to be the ExpandableListView. Each redraw of this header expands its
        // group again.
        ExpandableListView expandableListView = (ExpandableListView)parent;
        expandableListView.expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        super.registerDataSetObserver(observer);
    }

    /**
     * Recomputes every group's visible list from its full activities list, first by category mode
     * and then by text, so calls don't stack. For example, mode 3 after mode 2 shows the recorded
     * rows, not an empty list. The modes are: 1 all, 2 unrecorded, 3 recorded, 4 type matching 2,
     * 5 type matching 1, and any other value copies all rows.
     */
    public final void applyFilter(String query, int filter)
    {
        boolean byRego    = false;
        boolean byDetails = false;

        filterText = query;
        filterMode = filter;

        for (DayActivities group : groups)
        {
            // Starting from the full list on every call keeps filters from compounding. With mode
            // 1 and an empty query, activityView ends up as the same list object as activities.
            group.activityView = group.activities;
            // mode 1 shows every activity
            if (filter != 1)
            {
                ArrayList<ActivityEntry> result = new ArrayList<>();
                switch (filter)
                {
                    case 2:
                    {
                        for (ActivityEntry activity : group.activityView)
                        {
                            if (!activity.isRecorded)
                                result.add(activity);
                        }

                        break;
                    }

                    case 3:
                    {
                        for (ActivityEntry activity : group.activityView)
                        {
                            if (activity.isRecorded)
                                result.add(activity);
                        }

                        break;
                    }

                    case 4:
                    {
                        for (ActivityEntry activity : group.activityView)
                        {
                            if (IntArrayUtils.matches(activity.type, 2))
                                result.add(activity);
                        }

                        break;
                    }

                    case 5:
                    {
                        for (ActivityEntry activity : group.activityView)
                        {
                            if (IntArrayUtils.matches(activity.type, 1))
                                result.add(activity);
                        }

                        break;
                    }

                    default:
                    {
                        for (ActivityEntry activity : group.activityView)
                            result.add(activity);
                    }
                }

                group.activityView = result;
            }

            // An empty query skips text matching. A row stays if the query occurs, ignoring case,
            // in its rego, driver names, car make or model, start or end address, or summary, and
            // a null summary counts as empty. For example, "smi" keeps a row whose driverLastName
            // is "Smith", and because assigned staff names sit in the address fields, staff names
            // are searchable too.
            if (!query.isEmpty())
            {
                if (!query.isEmpty())
                    query = query.toLowerCase();

                ArrayList<ActivityEntry> result = new ArrayList<>();
                for (ActivityEntry activity : group.activityView)
                {
                    String summary = (activity.summary != null) ? activity.summary : "";

                    byRego      = AppUtils.containsIgnoreCase(activity.carRego, query);
                    byDetails   = AppUtils.containsIgnoreCase(activity.driverFirstName, query) || AppUtils.containsIgnoreCase(activity.driverLastName, query) ||
                                  AppUtils.containsIgnoreCase(activity.carMake, query) || AppUtils.containsIgnoreCase(activity.carModel, query) ||
                                  AppUtils.containsIgnoreCase(activity.startAddress, query) || AppUtils.containsIgnoreCase(activity.endAddress, query) ||
                                  AppUtils.containsIgnoreCase(summary, query);

                    if (byRego || byDetails)
                        result.add(activity);
                }

                group.activityView = result;
            }
        }

        // Invalidating and then reporting the change makes the list rebuild its groups and rows
        // from the new activityView lists.
        notifyDataSetInvalidated();
        notifyDataSetChanged();
    }
}
