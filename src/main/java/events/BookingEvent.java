package events;

import app.core.BookingDrive;

/**
 * The external booking saved on the details screen, for the list row at listPosition.
 */
public final class BookingEvent {

    public final int listPosition;
    public final BookingDrive booking;

    public BookingEvent(int listPosition, BookingDrive booking) {
        this.listPosition = listPosition;
        this.booking = booking;
    }
}
