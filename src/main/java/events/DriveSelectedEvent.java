package events;

import app.core.DriveInfo;

/**
 * The drive picked on the feed (sticky), read by the drive details screen.
 */
public final class DriveSelectedEvent {

    public final int driveIndex;
    public final DriveInfo drive;

    public DriveSelectedEvent(int driveIndex, DriveInfo drive) {
        this.driveIndex = driveIndex;
        this.drive = drive;
    }
}
