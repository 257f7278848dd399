package app.tasks;

import app.core.TimeRange;

/**
 * An action that takes the time range picked from a conflict dialog's suggestions before it runs.
 */
public interface ActionCallback {

    void setTimeRange(TimeRange range);

    void execute();
}
