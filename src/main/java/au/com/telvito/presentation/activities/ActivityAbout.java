/*
 * Builds the about screen. It sets the action bar title and a "Version …" label, opens the
 * terms-and-conditions URL from a string resource when its link is tapped, and renders the
 * legal-text resource as HTML in a text view.
 */
package au.com.telvito.presentation.activities;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import app.base.BaseActivity;
import app.util.AppUtils;

import au.com.telvito.App;
import au.com.telvito.R;

public class ActivityAbout extends BaseActivity {
    
    @Override
	public final void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_about);
        
        AppUtils.setTextViewRes(this, R.id.actionbar_title, R.string.menu_left_text_about);
        AppUtils.setTextViewText(this, R.id.app_version_info, "Version " + App.getAppVersionName());
        
        final Resources res = getResources();
        final View link = findViewById(R.id.terms_and_conditions_link);
        link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL is read again on each tap, through the Resources captured when the
				// screen was built.
				AppUtils.openUrl(ActivityAbout.this, res.getString(R.string.about_terms_and_conditions_link));
				return;
			}
		});
        
        final TextView legalContent = (TextView)findViewById(R.id.legal_content);
        
        String content = res.getString(R.string.about_legal_content);
        Spanned htmlText;
        // On API 24 and above HtmlCompat is called in legacy mode, and below that the one-argument
        // Html.fromHtml is used; both give a Spanned for the text view.
        if(Build.VERSION.SDK_INT >= 24)
        	htmlText = HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_LEGACY);
        else
        	htmlText = Html.fromHtml(content);
        
        legalContent.setText(htmlText);
        
	}    
    
}
