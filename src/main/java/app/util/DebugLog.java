/*
 * Wraps Android's Log with a static enabled switch that starts false, so nothing is written until
 * it is set true. Messages are split into pieces of at most 4000 characters before logging. The
 * format variants build the text first, and a bad format is printed and reported to New Relic
 * instead of thrown.
 */
package app.util;

import android.os.Environment;
import android.util.Log;

import androidx.annotation.Nullable;

import com.newrelic.agent.android.NewRelic;

import java.util.ArrayList;
import java.util.HashMap;

public final class DebugLog
{
    public static Boolean enabled;

    static
    {
        Environment.getExternalStorageDirectory().getPath();
        new HashMap<>();
        enabled = Boolean.FALSE;
    }

    // region Log functions
    public static void logDebug(String tag, String message)
    {
        if(enabled)
        {
            ArrayList<String> messages = splitLongMessage(message);
            for(int i = 0; i < messages.size(); i++) {
                Log.d(tag, messages.get(i));
            }
        }
    }

    public static void logDebugFormat(String tag, String format, Object... args)
    {
        if(enabled)
        {
            try
            {
                logDebug(tag, String.format(format,args));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                NewRelic.recordHandledException(e);
            }
        }
    }

    public static void logWarning(String tag, String message)
    {
        if(enabled)
        {
            ArrayList<String> messages = splitLongMessage(message);
            for(int i = 0; i < messages.size(); i++) {
                Log.w(tag, messages.get(i));
            }
        }
    }

    public static void logWarningFormat(String tag, String format, Object... args)
    {
        if(enabled)
        {
            try
            {
                logWarning(tag, String.format(format,args));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                NewRelic.recordHandledException(e);
            }
        }
    }
    // endregion

    public static ArrayList<String> splitLongMessage(@Nullable String message)
    {
        int maxLogSize = 4000;
        ArrayList<String> messages = new ArrayList<>();
        // A null message gives an empty list, so the log methods print nothing; an empty string
        // gives one empty piece.
        if(message == null) return messages;

        while(message.length() > maxLogSize)
        {
            // Prefers to cut at the last newline at or before index 4000, and that newline then
            // starts the next piece.
            int nextNewline = message.lastIndexOf('\n', maxLogSize);
            // With no newline, or one only at index 0, cuts at 4000 so each pass shortens the
            // message; a 9000-character line without newlines gives pieces of 4000, 4000 and 1000.
            if(nextNewline <= 0) nextNewline = maxLogSize;
            messages.add(message.substring(0, nextNewline));
            message = message.substring(nextNewline);
        }

        messages.add(message);
        return messages;
    }
}
