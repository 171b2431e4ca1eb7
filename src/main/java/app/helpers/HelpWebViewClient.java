/*
 * Keeps a help fragment's URL text in step with its WebView and routes tapped links using the
 * WebResourceRequest form of shouldOverrideUrlLoading, available from Lollipop. Resource loads and
 * page start and finish each write a URL into urlText. Links starting with mailto: or ending in
 * .pdf go to another app through an ACTION_VIEW intent on the app's activity, and every other link
 * loads in the same WebView.
 */
package app.helpers;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrenia.mobility.levmobility.LevActivityFrag_Help;

public class HelpWebViewClient extends WebViewClient {
  public final LevActivityFrag_Help helpFragment;

  public HelpWebViewClient(LevActivityFrag_Help helpFragment, String tag) {
    this.helpFragment = helpFragment;
  }

  @Override
  public void onLoadResource(WebView view, String url) {
    helpFragment.urlText.setText(String.format("%s", url));
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    String s = helpFragment.helpWebView.getUrl();
    helpFragment.urlText.setText(s);
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    String s = helpFragment.helpWebView.getUrl();
    helpFragment.urlText.setText(s);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // The request's Uri becomes a String so the prefix and suffix tests work. A URL such as
    // x.pdf?v=1 fails endsWith and loads in the WebView.
    String url = request.getUrl().toString();
    String oldurl = helpFragment.helpWebView.getUrl();
    if (url.startsWith("mailto:")) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      try {
        helpFragment.app.activity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        // no app can open this link
      }
    } else if (url.endsWith(".pdf")) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      try {
        helpFragment.app.activity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        // no app can open this link
      }
    } else {
      view.loadUrl(url);
      // Read right after loadUrl starts; onPageStarted and onPageFinished later overwrite it with
      // the view's current URL.
      helpFragment.urlText.setText(helpFragment.helpWebView.getUrl());
    }
    // Mailto and PDF links never load in the view, even when no app can open them, because the
    // ActivityNotFoundException is caught and nothing else happens.
    return true; // dont allow -other- app to load
  }
}
