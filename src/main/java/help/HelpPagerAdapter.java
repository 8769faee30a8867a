/*
 * Pager adapter that shows numbered HTML help pages from the app's assets, each in its own
 * WebView. getCount probes help/page1.html, help/page2.html and so on until an open fails, and
 * caches the count on the activity. instantiateItem builds a HelpPageView around a new WebView
 * that points at the matching asset URL. Each page view is itself the key object returned to the
 * pager, and isViewFromObject and destroyItem rely on that.
 */
package help;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.quanevex.ui.helppager.HelpPagerActivity;

public final class HelpPagerAdapter extends PagerAdapter {

    public final HelpPagerActivity host;
    public final HelpPagerActivity activity;

    public HelpPagerAdapter(final HelpPagerActivity activity, final HelpPagerActivity host) {
        this.activity = activity;
        this.host = host;

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Zero means the pages have not been counted yet, so if no pages exist the scan runs again
        // on every call.
        if (activity.pageCount == 0) {
            int counter = 0;
            while (true) {
                String assetPath = "help/page" + (counter + 1) + ".html";
                try {
                    // Will throw an error on bad file
                    host.getAssets().open(assetPath).close();
                    counter++;
                } catch (Exception e) {
                    // The first missing page ends the scan. For example, if pages 1 to 3 exist,
                    // the count is 3.
                    activity.pageCount = counter;
                    break;
                }
            }

        }
        return activity.pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Pager positions start at zero, but the asset files start at page1.
        final String assetPath = "help/page" + (position + 1) + ".html";
        final String assetUrl = "file:///android_asset/" + assetPath;

        HelpPageView pageView = new HelpPageView(host);
        WebView webView = new WebView(host);

        pageView.webView = webView;

        pageView.webView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        pageView.addView(webView);

        pageView.setUrl(assetUrl);

        container.addView(pageView, 0);
        return pageView;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

}
