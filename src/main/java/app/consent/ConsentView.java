package app.consent;

import android.content.Context;
import android.widget.TextView;

/**
 * The text of one consent or legal notice; content holds it as HTML until ConsentTextRunnable
 * shows it.
 */
public final class ConsentView extends TextView {
    public String content;

    public ConsentView(Context context) {
        super(context);
    }

    public void setCurrentConfig(ConsentListAdapter config) {
        setPadding(config.padding, config.padding, config.padding, config.padding);
    }
}
