/*
 * Describes which weekdays a schedule runs on and two times of day in minutes after midnight. It
 * has value equality and a JSON form that uses short day keys.
 */
package app.core;

import java.util.Objects;

import org.json.JSONObject;

public final class DaySchedule {
    public boolean monday = false;
    public boolean tuesday = false;
    public boolean wednesday = false;
    public boolean thursday = false;
    public boolean friday = false;
    public boolean saturday = false;
    public boolean sunday = false;
    /**
     * -1 is the unset value, and toJson writes it unchanged. A set value counts minutes from
     * midnight, so 9:30 is 570.
     */
    public int startMinutes = -1;
    public int selfLoanReturnMinutes = -1;

    /**
     * Hashes the same nine fields that equals compares, which keeps the two consistent for use as
     * map keys or in sets.
     */
    @Override
    public int hashCode () {
        return Objects.hash (monday, tuesday, wednesday, thursday, friday, saturday, sunday,
                selfLoanReturnMinutes, startMinutes);
    }

    @Override
    public boolean equals (Object other) {
        if (other instanceof DaySchedule) {
            final DaySchedule test = (DaySchedule)other;
            return (
                monday == test.monday
                && tuesday == test.tuesday
                && wednesday == test.wednesday
                && thursday == test.thursday
                && friday == test.friday
                && saturday == test.saturday
                && sunday == test.sunday
                && selfLoanReturnMinutes == test.selfLoanReturnMinutes
                && startMinutes == test.startMinutes
            );
        } else return false;
    }

    /**
     * Each day is written as 1 or 0 under a three-letter key. The times are written under the
     * minutesAfterMidnight names. The catch swallows any JSONException and returns what was built.
     */
    public final JSONObject toJson () {
        JSONObject json = new JSONObject ();
        try {
            json.put ("minutesAfterMidnight", startMinutes);
            json.put ("selfLoanReturnMinutesAfterMidnight", selfLoanReturnMinutes);
            json.put ("mon", monday ? 1 : 0);
            json.put ("tue", tuesday ? 1 : 0);
            json.put ("wed", wednesday ? 1 : 0);
            json.put ("thu", thursday ? 1 : 0);
            json.put ("fri", friday ? 1 : 0);
            json.put ("sat", saturday ? 1 : 0);
            json.put ("sun", sunday ? 1 : 0);
        } catch (Exception ex) {}
        return json;
    }
}
