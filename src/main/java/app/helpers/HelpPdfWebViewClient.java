/*
 * Keeps a help fragment's URL text in step with its WebView and routes tapped links through the
 * older string form of shouldOverrideUrlLoading. Resource loads, page start and page finish each
 * write a URL into urlText. Links starting with mailto: or ending in .pdf go to another app
 * through an ACTION_VIEW intent on the app's activity, and every other link loads in the same
 * WebView.
 */
package app.helpers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrenia.mobility.levmobility.LevActivityFrag_Help;

public class HelpPdfWebViewClient extends WebViewClient {
  public final LevActivityFrag_Help helpFragment;

  public HelpPdfWebViewClient(LevActivityFrag_Help helpFragment, String tag) {
    this.helpFragment = helpFragment;
  }

  @Override
  public void onLoadResource(WebView view, String url) {
    // Fires for each subresource, so the text briefly shows each resource URL until page start or
    // finish writes the view's URL again.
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

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Read before loadUrl, so the text shows the page being left until onPageStarted replaces it.
    String oldurl = helpFragment.helpWebView.getUrl();
    if (url.startsWith("mailto:")) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      try {
        helpFragment.app.activity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        // no app available to handle this link
      }
    } else if (url.endsWith(".pdf")) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      try {
        helpFragment.app.activity.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        // no app available to handle this link
      }
    } else {
      view.loadUrl(url);
      helpFragment.urlText.setText(oldurl);
    }
    // Returning true means WebView never loads the link on its own, which is why the last branch
    // calls loadUrl itself.
    return true; // dont allow -other- app to load
  }
}
