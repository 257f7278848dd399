/*
 * A mutable record tying a label and date to active and confirmed flags and an optional DriveInfo
 * slot.
 */
package app.core;

import java.util.Date;

public final class DateRecord {
    public String label;
    public Date date = null;
    public boolean active;
    public boolean confirmed = false;
    public DriveInfo slot = null;
}
