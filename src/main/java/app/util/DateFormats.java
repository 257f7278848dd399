/*
 * Holds two shared formatters built once from the default locale: a medium date, and a medium date
 * with a short time.
 */
package app.util;

import java.text.DateFormat;
import java.util.Locale;

public final class DateFormats
{
    public static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    public static final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
}
