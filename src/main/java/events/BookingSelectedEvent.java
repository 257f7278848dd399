package events;

import app.core.BookingDrive;

/**
 * The external booking picked in the list (sticky), read by the details screen.
 */
public final class BookingSelectedEvent {

    public final int listPosition;
    public final BookingDrive booking;

    public BookingSelectedEvent(int listPosition, BookingDrive booking) {
        this.listPosition = listPosition;
        this.booking = booking;
    }
}
