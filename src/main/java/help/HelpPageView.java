package help;

import android.content.Context;
import android.webkit.WebView;
import android.widget.RelativeLayout;

// Container view that shows a help page in a WebView


public final class HelpPageView extends RelativeLayout {
    /**
     * The constructor leaves this null; assign it before calling setContent or setUrl.
     */
    public WebView webView;

    public HelpPageView(final Context ctx) {
        super(ctx);
    }

    public void setContent(final String html) {
        // With a base URL the data is taken as it is, not percent-encoded, so %, # and
        // non-ASCII text show.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }


    public void setUrl(final String url) {
        webView.loadUrl(url);
    }
}
