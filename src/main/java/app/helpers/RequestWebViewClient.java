/*
 * WebView client for the sensor report dialog that mirrors the loading URL into its urlText and
 * routes link clicks. Links starting with mailto: and URLs ending in .pdf are opened through an
 * ACTION_VIEW intent started from the application's current activity. Any other URL loads in the
 * same WebView. This class overrides the request-based shouldOverrideUrlLoading.
 */
package app.helpers;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrenia.mobility.levmobility.SensorReportDialog;

public class RequestWebViewClient extends WebViewClient {
    public final SensorReportDialog binding;
    public final String tag;

    public RequestWebViewClient(SensorReportDialog binding, String tag) {
        this.binding = binding;
        this.tag = tag;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        String where = tag.concat("WebViewClient.onPageStarted: ");
        super.onPageStarted(view,url,favicon);
        // urlText shows chartWebView's current URL, not the url argument, at both page start and
        // finish.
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
        // Each loaded resource briefly shows its own URL until onPageFinished writes the page URL
        // back.
        binding.urlText.setText(String.format("%s",url));
    }

    /** Opens mailto: links and PDF files with an external app and loads all other URLs
     *  in this WebView.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String where = tag.concat("WebViewClient.shouldOverrideUrlLoading: ");

        String newUrl = request.getUrl().toString();
        String current;
        current = binding.chartWebView.getUrl();

        String startMail = "mailto:";
        String endPdf = ".pdf";

        Intent linkIntent;

        // The prefix test is case-sensitive, so only lowercase mailto: links go to the mail app.
        if (newUrl.startsWith(startMail)) {
            // open the mail app to send e-mail
            linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
            try {
                // Only ActivityNotFoundException is caught, when no app handles the intent; it is
                // logged and the WebView still does not navigate, because true is returned.
                binding.app.activity.startActivity(linkIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(tag, where.concat(e.toString()));
            }
            return true;
        }
        // Matches only URLs whose text ends in .pdf, so report.pdf?x=1 loads in the WebView
        // instead.
        if (newUrl.endsWith(endPdf)) {
            // open an external viewer for the PDF
            linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
            try {
                binding.app.activity.startActivity(linkIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(tag, where.concat(e.toString()));
            }
            return true;
        }
        // Anything else
        view.loadUrl(newUrl);
        binding.urlText.setText(binding.chartWebView.getUrl());
        return true;
    }
}
