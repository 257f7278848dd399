/*
 * Shows a swipeable intro built from the raw resource "intro", where each pair of lines gives a
 * drawable name and one page's text. onCreate reads every line and derives pageCount, finishing at
 * once if there is not one full page. Otherwise it installs a PagerAdapter over the lines, a page
 * listener that redraws the dot indicator, and an end button that closes the screen. updateDots
 * rebuilds the indicator and shows the end button only on the last page.
 */
package au.com.telvito.presentation.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import au.com.telvito.R;

import app.base.BaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class IntroActivity extends BaseActivity {

    /**
     * Page whose dot is highlighted before any swipe.
     */
    public final static int START_PAGE = 0;
    public ViewPager pager;
    public LinearLayout dotsLayout;
    public Button endButton;
    public TextView[] dots;
    public int pageCount;
    /**
     * Raw lines of the intro resource, read once in onCreate and taken in pairs by the adapter.
     */
    public ArrayList<String> lines;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        this.pager = (ViewPager)findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout)findViewById(R.id.layoutDots);
        endButton = (Button)findViewById(R.id.btn_end_intro);

        //Get lines from the raw resource "intro"
        lines = new ArrayList<String>();
        BufferedReader reader = null;

        try {
            // The resource is looked up by name at runtime rather than through R.raw.
            int id = getResources().getIdentifier("intro", "raw", getPackageName());

            InputStream inputStream = getResources().openRawResource(id);

            reader = new BufferedReader(new InputStreamReader(inputStream));

            String mLine;
            while ((mLine = reader.readLine()) != null) {
                lines.add(mLine);
            }
        } catch (IOException e) {
            // ignored, the intro is shown with the lines read so far
        } finally {
            if (reader != null) {
                try {
                    // Closing the BufferedReader also closes the wrapped resource stream.
                    reader.close();
                }
                catch (IOException e) {
                    // ignored
                }
            }
        }

        //Function of 2, as it has an image and a text line for each page :
        pageCount = lines.size() / 2;
        //If page count is 0, there is no text, don't bother with the intro
        if (pageCount == 0) {
            // Five lines give pageCount 2 and the fifth line is never shown, while a single line
            // gives 0 and ends up here.
            finish();
        } else {
            updateDots(START_PAGE);

            pager.setAdapter(new PagerAdapter() {
                @Override
                public int getCount() {
                    return pageCount;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    String imageRef = lines.get(position * 2);
                    String msg = lines.get((position * 2) + 1);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.view_intro_slide, container, false);

                    ImageView image = view.findViewById(R.id.intro_slide_image);

                    try {
                        // If setting the image throws, the image view is hidden and only the text
                        // shows.
                        int imageResId =getResources().getIdentifier(imageRef, "drawable", getPackageName());
                        image.setImageResource(imageResId);
                    } catch (Exception e) {
                        image.setVisibility(View.GONE);
                    }

                    TextView bodyText = view.findViewById(R.id.intro_slide_body);
                    bodyText.setText(msg);

                    // The view is added to the container and also returned as the page key, which
                    // is why isViewFromObject compares by identity.
                    container.addView(view);
                    return view;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    container.removeView((View)object);
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
            });

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                public void onPageSelected(int position) {
                    updateDots(position);
                }

                public void onPageScrollStateChanged(int state) {

                }
            });

            endButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        }



    }

    public final void updateDots(int position) {
        // All dots are recreated on each page change. position must be below pageCount.
        dots = new TextView[pageCount];
        boolean isEnd;

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(HtmlCompat.fromHtml("&#8226;", HtmlCompat.FROM_HTML_MODE_LEGACY));
            dots[i].setTextSize(35);
            dots[i].setTextColor(Color.BLACK);

            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0) {
            // The selected page's dot turns white and the rest stay black.
            dots[position].setTextColor(Color.WHITE);
        }

        isEnd = (position == (pageCount - 1));
        // With three pages only position 2 shows the button. INVISIBLE keeps its layout space on
        // the other pages.
        endButton.setVisibility(isEnd ? View.VISIBLE : View.INVISIBLE);
    }
}
