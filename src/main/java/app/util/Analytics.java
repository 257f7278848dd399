package app.util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public final class Analytics {

	public static Tracker tracker;


	/**
	 * tracker must be set before any call. Category "Trips" sets the screen name "Trips Screen".
	 */
	public static void trackScreen(String categotyName, String screenName)
	{
		// sends an event hit to Google Analytics under the category's screen name
		tracker.setScreenName(categotyName + " Screen");
		tracker.send(new HitBuilders.EventBuilder()
						.setCategory(categotyName)
						.setAction(screenName)
						.build()
		);
	}

}//class
