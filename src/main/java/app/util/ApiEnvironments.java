/*
 * Keeps a static list of API environments and the index of the chosen one, which is persisted
 * under the "INDEX" key of the "REGION" preferences. The constructor fills the list, restores the
 * saved index and saves it back. selectEnvironment and getBaseUrl read the static list, so an
 * instance must be built before either is called. getBaseUrl looks up the "BaseURL" setting of the
 * selected entry.
 */
package app.util;

import android.content.SharedPreferences;

import au.com.telvito.App;

import app.config.EnvironmentOption;
import app.config.EnvironmentOption.EnvironmentSetting;

import java.util.ArrayList;

public final class ApiEnvironments
{
	/**
	 * Position in environments, kept between 0 and size minus 1 by both the constructor and
	 * selectEnvironment.
	 */
	static public int selectedIndex;
	static public ArrayList<EnvironmentOption> environments;

	// Builds the list of environments and restores the saved selection.
	public ApiEnvironments()
	{
		// Each construction replaces the shared list, and a saved index refers to a position in
		// the order of the adds below.
		environments = new ArrayList<EnvironmentOption>();

		EnvironmentOption option;

        option = new EnvironmentOption();
        option.name = "🇦🇺  Australia";
        option.addBaseUrl("https://service.example/apiV4/");
        environments.add(option);

		option = new EnvironmentOption();
		option.name = "⚙️ Staging";
		option.addBaseUrl("https://dashboard-staging.service.example/apiV4/");
		environments.add(option);

		option = new EnvironmentOption();
		option.name = "⚙️ Dev";
		option.addBaseUrl("https://dashboard-dev.service.example/apiV4/");
		environments.add(option);

        option = new EnvironmentOption();
        option.name = "⚙️ Local + android emulator";
        option.addBaseUrl("http://10.0.2.2/apiV4/"); // 10.0.2.2 is an emulator-only IP address that redirects to the host machine.
        environments.add(option);

		option = new EnvironmentOption();
		option.name = "⚙️ Local";
		// The system property app.api.url points this entry at another host (tests, the stand-in).
		option.addBaseUrl(System.getProperty("app.api.url", "http://192.168.2.2/apiV4/"));
		environments.add(option);

		SharedPreferences preferences = App.getPreferences("REGION");
		selectedIndex = preferences.getInt("INDEX", 0);
		// A saved index outside the list, such as 6 with five entries, falls back to 0.
		if(selectedIndex < 0 || selectedIndex > environments.size() - 1) selectedIndex = 0;

		selectEnvironment( selectedIndex, true );
	}

	static public void selectEnvironment(int index, boolean startup)
	{
	    if(index < 0 || index >= environments.size())
        {
            index = 0;
        }

	    // After startup only index 0 survives: selectEnvironment(2, false) stores 0, while
	    // selectEnvironment(2, true) stores 2.
	    if( !startup && index > 0 ) index = 0; // Skip any staging/dev settings if we're coming later

		selectedIndex = index;

		SharedPreferences preferences = App.getPreferences("REGION");
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("INDEX", selectedIndex);
		// commit writes synchronously, so the index is saved before this returns.
		editor.commit();
	}

	static public String getBaseUrl()
	{
	    EnvironmentOption environment = environments.get(selectedIndex);

	    EnvironmentSetting settingUrl = null;
        // Matches the key case-insensitively and takes the first match.
        for(EnvironmentSetting setting : environment.settings)
        {
            if (setting.key.equalsIgnoreCase("BaseURL"))
            {
                settingUrl = setting;
                break;
            }
        }

		return settingUrl.value;
	}
}
