/*
 * Builds the header panel with the app logo, app name, version, build line and ADUID line. It
 * either inflates its own layout into the given container or finds the same view ids inside the
 * container. One of three logo sizes is shown according to the screen's dp width, and tapping the
 * name toggles the build and ADUID lines. It needs LocaleHelper.appContext and the application's
 * display metrics; if the metrics cannot be captured, the constructor returns early and the view
 * fields stay null.
 */
package app.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.database.DateUtils;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;
import com.torrenia.mobility.trustedelderlycare.R;

import java.util.Locale;
import androidx.appcompat.app.AppCompatActivity;

public class LogoVersionView {
    public final DateUtils service;
    public final Lev_ThisApplication app;

    // views
    public ImageView logo64;
    public ImageView logo96;
    public ImageView logo128;
    public TextView appNameView;
    public TextView versionView;
    public TextView revisedVersionView;
    public TextView adUidView;

    public ViewGroup container;
    /** The logo, name and version panel; the group page hides it when its sections are drawn. */
    public LinearLayout panelView;
    /** The logo shown for this screen width. */
    public ImageView logo;

    /**
     * With resInflate, the views come from a freshly inflated logo_version layout that is appended
     * to container at the end; without it, they are looked up in container itself. hideLogos hides
     * all three logos, and showRevised decides whether the build and ADUID lines start visible.
     */
    public LogoVersionView(AppCompatActivity activity, ViewGroup container, boolean hideLogos,boolean resInflate,boolean showRevised) {

        String protId = "LogoVersion".concat(".NEW: ");
        Context context = LocaleHelper.appContext;
        Resources resources = context.getResources();
        app = (Lev_ThisApplication)context.getApplicationContext();
        service = app.dateUtils;

        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup vroot = container;
        this.container = container;
        // Note... root is a LinearLayout
        if ( resInflate )
        {
            vroot = (LinearLayout) inflater.inflate(R.layout.logo_version, null);
        }

        if ( app.displayMetrics == null ) {
            try {
                app.captureDisplayMetrics(app.activity);
            } catch (Exception eee) {
                app.logError(protId, eee, null);
                return;
            }
        }
        if ( app.displayMetrics == null ) return;

        app.getSmallestScreenWidthDp();
        int sw1 = app.getScreenDp();
        LinearLayout logoVersionLayout = vroot.findViewById(R.id.llLogoVersion);
        logoVersionLayout.setVisibility(View.VISIBLE);
        panelView = logoVersionLayout;

        // logos and name
        logo64 = (ImageView) vroot.findViewById(R.id.imgLogo64);
        logo96 = (ImageView) vroot.findViewById(R.id.imgLogo96);
        logo128 = (ImageView) vroot.findViewById(R.id.imgLogo128);
        // Width bands in dp: below 330 shows the 64 logo, 490 and above shows the 128 logo, and
        // anything between shows the 96 logo. For example, a width of 411 falls in the middle band
        // and shows logo96.
        if ( sw1 < 330) {
            logo64.setVisibility(View.VISIBLE);
            logo96.setVisibility(View.GONE);
            logo128.setVisibility(View.GONE);
        } else if ( sw1 >= 490 ) {
            logo64.setVisibility(View.GONE);
            logo96.setVisibility(View.GONE);
            logo128.setVisibility(View.VISIBLE);
        } else { // 330 - 489 default
            logo64.setVisibility(View.GONE);
            logo96.setVisibility(View.VISIBLE);
            logo128.setVisibility(View.GONE);
        }

        // Chosen by the same bands, and kept even when hideLogos hides every logo below, so
        // callers still get the view that matches the screen size.
        logo = sw1 < 330 ? logo64 : (sw1 >= 490 ? logo128 : logo96);

        if (hideLogos) {
            logo64.setVisibility(View.GONE);
            logo96.setVisibility(View.GONE);
            logo128.setVisibility(View.GONE);
        }

        appNameView = (TextView) vroot.findViewById(R.id.txtLogoApplicationName);
        appNameView.setVisibility(View.VISIBLE);

        // The listener uses revisedVersionView and adUidView, which are assigned further down.
        // That works because a click can only arrive after the constructor finishes.
        appNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                revisedVersionView.setVisibility(revisedVersionView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                adUidView.setVisibility(adUidView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });

        versionView = (TextView) vroot.findViewById(R.id.txtLogoApplicationVersion);
        // The version line is always hidden here but still gets its text below.
        versionView.setVisibility(View.GONE);

        revisedVersionView = (TextView) vroot.findViewById(R.id.txtLogoRevisedVersion);
        revisedVersionView.setVisibility(showRevised ? View.VISIBLE : View.GONE);

        // The name is white when the build lines start visible and overlay white otherwise.
        appNameView.setTextColor(showRevised ? app.colorHelper.whiteColor : app.colorHelper.whiteOverlayColor);

        appNameView.setText(String.format("%s", resources.getString(R.string.app_name)));
        versionView.setText(app.versionText);
        Locale locR = new Locale("en", app.countryCode);
        revisedVersionView.setText(String.format(app.revisedFormat, "Build %d : %s", app.buildNumber, app.buildTag));

        adUidView = (TextView) vroot.findViewById(R.id.txtADUID);
        adUidView.setVisibility(showRevised ? View.VISIBLE : View.GONE);
        adUidView.setText(String.format("ADUID: %s",app.memberData.aduid));

        // Added last so the panel enters the container fully bound; in the lookup case the views
        // already belong to the container.
        if ( resInflate ) container.addView(vroot);
    }

}
