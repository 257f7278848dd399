package zendesk.support.guide;

import i2.Callback;

import java.util.List;

import zendesk.support.ArticleItem;
import zendesk.support.HelpItem;
import zendesk.support.SectionItem;

/**
 * MVP contract for the Model layer of the help screen.
 */
public interface HelpMvp$Model {

    // Calls back with a list of HelpItems for the given categories and sections
    void getArticles(List<Long> categoryIds, List<Long> sectionIds, String[] labels, Callback<List<HelpItem>> callback);

    // Loads the article items of a section.
    void getArticlesForSection(SectionItem sectionItem, String[] labels, Callback<List<ArticleItem>> callback);
}
