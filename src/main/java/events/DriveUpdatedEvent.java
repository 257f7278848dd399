package events;

import app.core.DriveInfo;

/**
 * A drive changed on the details screen, for the feed row at driveIndex.
 */
public final class DriveUpdatedEvent {

    public final int driveIndex;
    public final DriveInfo drive;

    public DriveUpdatedEvent(int driveIndex, DriveInfo drive) {
        this.driveIndex = driveIndex;
        this.drive = drive;
    }
}
