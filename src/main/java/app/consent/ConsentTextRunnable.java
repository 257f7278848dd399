package app.consent;

import android.text.method.LinkMovementMethod;

import androidx.core.text.HtmlCompat;

/**
 * Shows a consent view's HTML content, with its links opening when tapped.
 */
public final class ConsentTextRunnable implements Runnable {
    public final ConsentView view;

    public ConsentTextRunnable(ConsentView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.setText(HtmlCompat.fromHtml(view.content, HtmlCompat.FROM_HTML_MODE_LEGACY));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
