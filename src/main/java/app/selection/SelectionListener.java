package app.selection;

/**
 * A screen that shows the vehicle chosen for a drive; the trade plate list reports back to it.
 */
public interface SelectionListener {
    void setSelectedVehicleText(String text);
}
