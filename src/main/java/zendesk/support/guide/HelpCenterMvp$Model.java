/*
 * Model contract for help-center article search and SDK settings loading; each method returns
 * nothing and delivers its result through the given Callback.
 */
package zendesk.support.guide;

import i2.Callback;

import java.util.List;

import zendesk.support.SearchArticle;
import zendesk.support.SupportSdkSettings;

public interface HelpCenterMvp$Model {
    void search(List<Long> categoryIds, List<Long> sectionIds, String query, String[] labels, Callback<List<SearchArticle>> callback);
    void getSettings(Callback<SupportSdkSettings> callback);
}
