/*
 * Backs an Android list of cars, optionally split into titled sections. regroup filters vehicles
 * by searchText, then sorts them by status into the selected, available, unavailable and sold
 * lists, or puts all of them into availableItems when grouping is off or the list is flat.
 * getCount, getItem and getView then read only those lists, so positions mix section title strings
 * and Car objects. Changes to vehicles, searchText, requireFlag, grouped or selectedVehicle reach
 * the rows only after regroup rebuilds the section lists.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import au.com.telvito.App;
import au.com.telvito.R;

import app.core.Car;
import app.core.UserProfile;
import app.util.AppUtils;
import app.util.IntArrayUtils;

import java.util.ArrayList;
import java.util.List;

public final class VehicleListAdapter extends BaseAdapter {
    /**
     * Car whose carId earns a row in the Selected section; regroup adds this same object, not the
     * matching entry from vehicles.
     */
    public Car selectedVehicle;

    /**
     * Source list that regroup filters; addVehicle inserts at index 0, so the newest vehicle comes
     * first within its section.
     */
    public List<Car> vehicles = new ArrayList<>();

    /**
     * Section lists are cleared and rebuilt on every regroup; in flat or ungrouped mode only
     * availableItems is filled.
     */
    public ArrayList selectedItems = new ArrayList();
    public List<Car> availableItems = new ArrayList<>();
    public ArrayList unavailableItems = new ArrayList();
    public ArrayList soldItems = new ArrayList();

    /**
     * Fixed at construction; when true no sections or headers are shown, whatever grouped says.
     */
    public boolean flatList;

    /**
     * Null or empty turns filtering off, so every vehicle is kept.
     */
    public String searchText = "";
    public boolean grouped = true;
    /**
     * When set, a car's available flag overrides status 1 or 2 in choosing its section; other
     * statuses ignore it.
     */
    public boolean requireFlag = false;

    public VehicleListAdapter(boolean flatList) {
        this.flatList = flatList;
    }

    /**
     * Inserting at the front and regrouping at once keeps the section lists in step with vehicles.
     */
    public final void addVehicle(Car item) {
        vehicles.add(0, item);
        regroup();
    }

    public final void regroup() {
        // Aliases vehicles when no search is active and is replaced by a fresh list only when
        // filtering, so vehicles itself is never changed here.
        List filteredVehicles = vehicles;

        String searchText = this.searchText;
        if (searchText != null && searchText.length() > 0) {
            filteredVehicles = new ArrayList();

            for (Car vehicle : vehicles) {
                String text = this.searchText;
                // Collect the non-empty fields the search text is matched against
                ArrayList terms = new ArrayList();
                // vin, stockNumber, rego, make, model and color are read with length() directly,
                // so they must be non-null; year and location have their own guards.
                if (vehicle.vin.length() > 0)
                    terms.add(vehicle.vin);
                if (vehicle.stockNumber.length() > 0)
                    terms.add(vehicle.stockNumber);
                if (vehicle.rego.length() > 0)
                    terms.add(vehicle.rego);
                if (vehicle.make.length() > 0)
                    terms.add(vehicle.make);
                if (vehicle.model.length() > 0)
                    terms.add(vehicle.model);
                if (vehicle.color.length() > 0)
                    terms.add(vehicle.color);
                int year = vehicle.year;
                if (year > 0)
                    terms.add(Integer.toString(year));
                String location = vehicle.lastKnownLocation;
                if (location != null && !location.isEmpty())
                    terms.add(vehicle.lastKnownLocation);
                // A car is kept only when AppUtils.containsAllTerms accepts the search text
                // against the terms collected for it.
                if (AppUtils.containsAllTerms(text, terms))
                    filteredVehicles.add(vehicle);
            }
        }

        // Clearing first stops each regroup from appending to the previous result.
        selectedItems.clear();
        availableItems.clear();
        unavailableItems.clear();
        soldItems.clear();

        if (grouped && !flatList) {
            for (Object itemObject : filteredVehicles) {
                Car item = (Car) itemObject;

                // The selected car also goes on to its status section below, so it appears twice:
                // once under Selected and once under its status.
                if (selectedVehicle != null && item.carId == selectedVehicle.carId) {
                    selectedItems.add(selectedVehicle);
                }

                // Status 1 is available, 2 unavailable and 5 sold
                switch (item.status) {
                    case 1:
                        // With requireFlag, a status-1 car whose available flag is false is shown
                        // as unavailable; e.g. status 1 with available false goes to
                        // unavailableItems.
                        if (requireFlag && !item.available) {
                            unavailableItems.add(item);
                            break;
                        } else {
                            availableItems.add(item);
                            break;
                        }
                    case 5:
                        soldItems.add(item);
                        break;
                    case 2:
                        // The mirror case: with requireFlag, a status-2 car whose available flag
                        // is true is shown as available.
                        if (requireFlag && item.available) {
                            availableItems.add(item);
                            break;
                        } else {
                            unavailableItems.add(item);
                            break;
                        }
                    // Any other status, 0 included, is listed as unavailable.
                    default:
                        unavailableItems.add(item);
                        break;
                }
            }
        } else {
            availableItems.addAll(filteredVehicles);
        }

        // Tells the attached list to read getCount and getItem again.
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        // Flat mode has no headers, so positions map straight onto availableItems.
        if (!grouped || flatList) {
            return availableItems.size();
        } else {
            int n = 0;
            // Each non-empty section adds one header row plus its cars; e.g. 1 selected, 3
            // available, 0 unavailable and 2 sold give 2 + 4 + 0 + 3 = 9 rows.
            if (selectedItems.size() > 0) n += selectedItems.size() + 1;
            if (availableItems.size() > 0) n += availableItems.size() + 1;
            if (unavailableItems.size() > 0) n += unavailableItems.size() + 1;
            if (soldItems.size() > 0) n += soldItems.size() + 1;
            return n;
        }
    }

    @Override
    public final Object getItem(int position) {
        if (!grouped || flatList) {
            return availableItems.get(position);
        } else {
            // Walks the sections in the order Selected, Available, Unavailable, Sold, subtracting
            // each header and its cars from pos; with the 1/3/0/2 example, position 6 is the Sold
            // header and position 7 the first sold car.
            int pos = position;
            if (selectedItems.size() > 0) {
                // Selected item
                if (pos == 0) return App.instance.getResources().getString(R.string.selected);
                pos--;
                if (pos < selectedItems.size()) return selectedItems.get(pos);
                pos -= selectedItems.size();
            }
            if (availableItems.size() > 0) {
                // "Available" label
                if (pos == 0) return App.instance.getResources().getString(R.string.available);
                pos--;
                if (pos < availableItems.size()) return availableItems.get(pos);
                pos -= availableItems.size();
            }
            if (unavailableItems.size() > 0) {
                // "Unavailable" label
                if (pos == 0) return App.instance.getResources().getString(R.string.unavailable);
                pos--;
                if (pos < unavailableItems.size()) return unavailableItems.get(pos);
                pos -= unavailableItems.size();
            }
            if (soldItems.size() > 0) {
                // "Sold" label
                if (pos == 0) return App.instance.getResources().getString(R.string.sold);
                pos--;
                if (pos < soldItems.size()) return soldItems.get(pos);
            }
            // Reached only for positions at or beyond getCount.
            return null;
        }
    }

    @Override
    public final long getItemId(int position) {
        // Header rows and out-of-range positions report -1; car rows report their carId.
        Object item = getItem(position);
        if (item == null)
            return -1;
        if (item instanceof Car)
            return ((Car) item).carId;
        return -1;
    }

    @Override
    public final int getItemViewType(int position) {
        // Car rows are type 1 and header strings type 0.
        return getItem(position) instanceof Car ? 1 : 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Object item = getItem(position);
        int viewType = getItemViewType(position);
        Resources res = App.instance.getResources();

        // A view is inflated only when no recycled view is passed in; a recycled view is reused as
        // it is, so every field it shows is set again below.
        if (view == null) {
            int[] layoutResArray = IntArrayUtils.copyPrefix(2);
            int viewTypeOrdinal = 0;
            for (int candidate : layoutResArray) {
                int element = candidate;
                if (IntArrayUtils.ordinalToIndex(element) == viewType) {
                    viewTypeOrdinal = element;
                    break;
                }
            }

            int index = viewTypeOrdinal;
            // The layout comes from the entry of IntArrayUtils.copyPrefix(2) whose ordinalToIndex
            // equals viewType.
            int layoutRes = (index == 1 ? R.layout.list_header : R.layout.vehicle_listitem);
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutRes, parent, false);
        }

        // Resolve the view type constant matching the item's view type
        int[] viewTypes = IntArrayUtils.copyPrefix(2);
        int viewTypeValue = 0;
        for (int candidate : viewTypes) {
            if (IntArrayUtils.ordinalToIndex(candidate) == viewType) {
                viewTypeValue = candidate;
                break;
            }
        }

        // When a match was found above, the switch value equals viewType, so branch 0 fills a
        // section header and branch 1 a car row.
        switch (IntArrayUtils.ordinalToIndex(viewTypeValue)) {
            case 0:
                String header = (String) item;
                // Three leading spaces indent the title inside the header.
                AppUtils.setViewText(view, R.id.list_header_date, "   " + header);

                int n;
                int bgColor;
                // Count and colour follow the title: green for Selected and Available, blue for
                // Sold, and red for the remaining Unavailable header.
                if (header == res.getString(R.string.selected)) {
                    n = selectedItems.size();
                    bgColor = AppUtils.getColor(R.color.green_button_normal);
                } else if (header == res.getString(R.string.available)) {
                    n = availableItems.size();
                    bgColor = AppUtils.getColor(R.color.green_button_normal);
                } else if (header == res.getString(R.string.sold)) {
                    n = soldItems.size();
                    bgColor = AppUtils.getColor(R.color.blue_button_normal);
                } else {
                    n = unavailableItems.size();
                    bgColor = AppUtils.getColor(R.color.red_button_normal);
                }

                AppUtils.setViewText(view, R.id.list_header_item_count, Integer.toString(n));
                view.setBackgroundColor(bgColor);
                break;
            case 1:
                Car vehicle = (Car) item;

                int labelColor = AppUtils.getColor(R.color.darker_gray);

                int bgResId;
                int labelResId;
                // Sold cars (status 5) get dark tiles with white text; all others get white tiles
                // with dark gray text.
                if (vehicle.status == 5) {
                    labelColor = AppUtils.getColor(R.color.white);
                    bgResId = R.drawable.bg_dark_darkgrey_tile;
                    labelResId = R.drawable.bg_dark_grey_tile;
                } else {
                    bgResId = R.drawable.bg_white_darkgrey_tile;
                    labelResId = R.drawable.bg_white_grey_tile;
                }

                view.setBackgroundResource(bgResId);
                view.findViewById(R.id.vehicle_item_labels).setBackgroundResource(labelResId);

                ((TextView) view.findViewById(R.id.vehicle_item_label_rego)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_label_regoExpiry)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_label_stock)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_label_vin)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_label_make)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_label_model)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_label_year)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_label_color)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_label_lastOdo)).setTextColor(labelColor);

                ((TextView) view.findViewById(R.id.vehicle_item_text_rego)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_text_regoExpiry)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_text_stock)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_text_vin)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_text_make)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_text_model)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_text_year)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_text_color)).setTextColor(labelColor);
                ((TextView) view.findViewById(R.id.vehicle_item_text_location)).setTextColor(labelColor);

                // Set rego and expiry
                String rego = vehicle.rego;
                // The trade-plate marker is shown only when tradePlateUsed is set.
                int visibility = (vehicle.tradePlateUsed ? View.VISIBLE : View.GONE);
                AppUtils.setViewText(view, R.id.vehicle_item_text_rego, rego);
                AppUtils.setViewText(view, R.id.vehicle_item_text_regoExpiry, AppUtils.formatLongDate(vehicle.regoExpiry));
                view.findViewById(R.id.vehicle_item_rego_trade_plate).setVisibility(visibility);

                // Set stock + vin
                AppUtils.setViewText(view, R.id.vehicle_item_text_stock, vehicle.stockNumber);
                AppUtils.setViewText(view, R.id.vehicle_item_text_vin, vehicle.vin);

                // Set make + model + year + color
                AppUtils.setViewText(view, R.id.vehicle_item_text_make, vehicle.make);
                AppUtils.setViewText(view, R.id.vehicle_item_text_model, vehicle.model);
                AppUtils.setViewText(view, R.id.vehicle_item_text_year, vehicle.year <= 0 ? ""
                        : Integer.toString(vehicle.year));
                AppUtils.setViewText(view, R.id.vehicle_item_text_color, vehicle.color);

                // Set last odometer
                TextView odoView = (TextView) view.findViewById(R.id.vehicle_item_text_lastOdo);
                // Reset before the alert check so that a recycled row that was red before does not
                // stay red.
                odoView.setTextColor(labelColor);
                UserProfile userProfile = UserProfile.loadLoggedInUser();
                if (userProfile != null) {
                    UserProfile.Dealership dealership = userProfile.findDealership(vehicle.dealershipId);
                    if (dealership != null && dealership.alertSettings != null) {
                        float alertOdo1 = dealership.alertSettings.offsetX;
                        float alertOdo2 = dealership.alertSettings.offsetY;
                        // A threshold of 0 or less is off; e.g. offsetX 10000 and odometerKm 12000
                        // turn the reading red, whatever offsetY is.
                        if ((alertOdo1 > 0 && vehicle.odometerKm >= alertOdo1)
                                || (alertOdo2 > 0 && vehicle.odometerKm >= alertOdo2))
                            odoView.setTextColor(Color.RED);
                    }
                }

                float lastOdo = vehicle.odometerKm;
                // The long cast drops the fraction (12345.9 shows as 12345), and zero or a
                // negative reading shows blank.
                AppUtils.setViewText(view, R.id.vehicle_item_text_lastOdo, lastOdo > 0 ? String.valueOf((long) lastOdo) : "");
                AppUtils.setViewText(view, R.id.vehicle_item_text_location,
                        TextUtils.isEmpty(vehicle.lastKnownLocation) ? "" : vehicle.lastKnownLocation);

                // 0 is View.VISIBLE, so the tint covers only cars in the unavailable section; in
                // flat or ungrouped mode that list is empty and no row is tinted.
                int tintVisibility = (unavailableItems.contains(vehicle) ? 0 : View.GONE);
                view.findViewById(R.id.vehicle_item_tint).setVisibility(tintVisibility);
                break;
        }

        return view;
    }

    @Override
    public final int getViewTypeCount() {
        // Counts the same array that getView scans to match view types.
        return IntArrayUtils.copyPrefix(2).length;
    }

}
