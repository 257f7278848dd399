package app.config;

import java.util.ArrayList;

/**
 * One server environment: the name shown in the picker and its settings.
 */
public final class EnvironmentOption {

    public String name;
    public final ArrayList<EnvironmentSetting> settings = new ArrayList<EnvironmentSetting>();

    public void addBaseUrl(String url) {
        settings.add(new EnvironmentSetting("BaseURL", url));
    }

    public static final class EnvironmentSetting {
        public final String key;
        public final String value;

        public EnvironmentSetting(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
