/*
 * WebView client for the sensor report dialog that mirrors the loading URL into urlText and routes
 * link clicks through the String-based shouldOverrideUrlLoading. mailto: links and URLs ending in
 * .pdf go to an external app through an ACTION_VIEW intent from the application's current
 * activity. Other URLs load in the same WebView.
 */
package app.helpers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrenia.mobility.levmobility.SensorReportDialog;

public class UrlWebViewClient extends WebViewClient {
    public final SensorReportDialog binding;
    public final String tag;

    public UrlWebViewClient(SensorReportDialog binding, String tag) {
        this.binding = binding;
        this.tag = tag;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        String where = tag.concat("WebViewClient.onPageStarted: ");
        super.onPageStarted(view,url,favicon);

        // Shows chartWebView's current URL rather than the url argument.
        String current = binding.chartWebView.getUrl();
        binding.urlText.setText(current);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        String where = tag.concat("WebViewClient.onPageFinished: ");
        super.onPageFinished(view, url);
        String current = binding.chartWebView.getUrl();
        binding.urlText.setText(current);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        String where = tag.concat("WebViewClient.onLoadResource: ");
        // Each resource shows its own URL until onPageFinished restores the page URL.
        binding.urlText.setText(String.format("%s",url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String current;
        String where = tag.concat("WebViewClient.shouldOverrideUrlLoading: ");

        // Read before loadUrl below, so urlText first gets the URL shown before navigation;
        // onPageStarted updates it afterwards.
        current = binding.chartWebView.getUrl();

        String startMail = "mailto:";
        String endPdf = ".pdf";

        Intent linkIntent;

        // Case-sensitive prefix test; an unhandled intent is logged, and true still stops the
        // WebView from loading the link.
        if (url.startsWith(startMail)) {
            // open the mail app to send e-mail
            linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                binding.app.activity.startActivity(linkIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(tag, where.concat(e.toString()));
            }
            return true;
        }

        // Only URLs whose text ends in .pdf match; a query string after .pdf sends the link to the
        // WebView instead.
        if (url.endsWith(endPdf)) {
            // open an external viewer for the PDF
            linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                binding.app.activity.startActivity(linkIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(tag, where.concat(e.toString()));
            }
            return true;
        }

        // Loading explicitly and returning true keeps the WebView from starting a second load of
        // the same URL.
        view.loadUrl(url);
        binding.urlText.setText(current);

        return true;
    }
}
