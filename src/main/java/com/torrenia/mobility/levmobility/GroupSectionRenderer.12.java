package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.gridlayout.widget.GridLayout;
import com.torrenia.mobility.trustedelderlycare.R;
import app.database.AppLogger;
import app.database.DateUtils;
import com.torrenia.mobility.levmobility.MemberGridAdapter;

public class GroupSectionRenderer {
  public class GroupLinksSection extends SectionBase {
    public ToggleButton publicLinkToggle;
    public ToggleButton privateLinkToggle;
    public ToggleButton inviteLinkToggle;
    public ToggleButton refreshLinkToggle;
    public ToggleButton backButton;
    public TextView myLinksText;
    public TextView subscriptionsText;
    public TextView subscriptionKeysText;
    public TextView subscribersText;
    public LinearLayout subscriptionsLayout;
    public LinearLayout subscriptionKeysLayout;
    public LinearLayout subscribersLayout;
    public ViewGroup root;
    public RelativeLayout headerClosed;
    public TextView headerClosedText;
    public TextView headerOpenText;
    public GridLayout smallGrid;
    public LinearLayout linksGrid;
    public LinearLayout detailSmall;
    public GroupLinksSection(final ViewGroup view, final LevActivity_Main.GroupItem src) {
      final String logTag = String.format("%s.GroupSectionGroupLinks: ", "MemberIconsGrid");
      title = resources.getString(R.string.section_group_links);
      host = src;
      root = view;
      linksGrid = root.findViewById(R.id.llGroupLinksGrid);

      linksGrid
          .setVisibility(View.VISIBLE);
      linksGrid
          .setOnClickListener(
              new View.OnClickListener() {
                public void onClick(View v) {
                  try {
                    // hidden is true when the detail panel is currently showing, so a tap on an
                    // open panel restores the normal sections and a tap on a closed one opens only
                    // the links.
                    boolean hidden = (detailSmall.getVisibility() == View.VISIBLE);
                    app.logEvent(logTag, "pressed llGroupLinksGrid"+(hidden?" HIDE":" SHOW"), AppLogger.CLICK_LEVEL, R.id.llGroupLinksGrid);
                    if (hidden) {
                      if (app.debugSettings.verbose) app.logEvent(logTag, "renderSectionsDefault via llGroupLinksGrid HIDE", AppLogger.CLICK_LEVEL, R.id.llGroupLinksGrid);
                      refreshSections();
                    } else {
                      // showGroupLinks runs last so the links panel is set up after the other
                      // sections have been reset and hidden.
                      showDefaultSections();
                      hideAllSections();
                      showGroupLinks();
                    }
                  } catch (Exception ex) {
                    app.logException(logTag, ex, null);
                  }
                }
              });

      int accessoryWidth = 104;
      int containerWidth = app.getScreenWidth();
      LinearLayout groupLinksDetailSmall = root.findViewById(R.id.llGroupLinksGridDetailSmall);
      detailSmall = groupLinksDetailSmall;
      // A listener makes the panel clickable, so taps inside it are consumed here and do nothing.
      groupLinksDetailSmall.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) { }
      });
      groupLinksDetailSmall.setVisibility(View.VISIBLE);
      smallGrid = root.findViewById(R.id.gridGroupLinksGridSmall);
      // One column per 104 px of screen width, rounded down: a 1080 px screen gives 1080 / 104 =
      // 10 columns.
      smallGrid.setColumnCount(containerWidth / accessoryWidth);
      smallGrid.setVisibility(View.VISIBLE);
      headerClosed = root.findViewById(R.id.rlGroupLinksGridHeaderSmallClosed);
      RelativeLayout ionDeviceLayout = headerClosed;
      ionDeviceLayout.setVisibility(View.VISIBLE);
      headerClosedText = root.findViewById(R.id.txtGroupLinksGridHeaderSmallClosed);
      // ionDeviceLayout.VISIBLE is the static View.VISIBLE constant reached through an instance.
      headerClosedText.setVisibility(ionDeviceLayout.VISIBLE);
      headerClosedText.setText(title);
      headerOpenText = root.findViewById(R.id.txtGroupLinksGridHeaderSmallOpen);
      headerOpenText.setText(title);
      headerOpenText.setVisibility(View.GONE);
      // Index 0 of getCompoundDrawables is the left drawable, used as the section icon.
      icon = headerOpenText.getCompoundDrawables()[0];
      title = headerOpenText.getText().toString();
      LinearLayout nextDeviceLayout = root.findViewById(R.id.llMenu);
      backButton = root.findViewById(R.id.tbGroupLinksBack);backButton
          .setVisibility(View.GONE);
      backButton
          .setOnClickListener(
              new View.OnClickListener() {
                public void onClick(View v) {
                  app.logEvent(logTag, "pressed tbGroupLinksBack", AppLogger.CLICK_LEVEL, R.id.tbGroupLinksBack);
                  // A ToggleButton flips its checked state on every click; clearing it makes the
                  // button act as a plain push button.
                  backButton.setChecked(false);
                  // Back only rebuilds the sections when this one is expanded; otherwise the click
                  // just logs.
                  if (expanded)
                    renderer().refreshSections();
                }
              });
      publicLinkToggle = root.findViewById(R.id.tbLinkToPublic);
      privateLinkToggle = root.findViewById(R.id.tbLinkToPrivate);
      inviteLinkToggle = root.findViewById(R.id.tbLinkInvite);
      // Driver mode hides all four link buttons; the owner check at the end of the constructor
      // decides the first three again.
      refreshLinkToggle = root.findViewById(R.id.tbLinkRefresh);publicLinkToggle
          .setVisibility(app.isDriverMode ? View.GONE : View.VISIBLE);privateLinkToggle
          .setVisibility(app.isDriverMode ? View.GONE : View.VISIBLE);inviteLinkToggle
          .setVisibility(app.isDriverMode ? View.GONE : View.VISIBLE);refreshLinkToggle
          .setVisibility(app.isDriverMode ? View.GONE : View.VISIBLE);publicLinkToggle
          .setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          app.logEvent(logTag, "pressed tbLinkToPublic", AppLogger.CLICK_LEVEL, R.id.tbLinkToPublic);
          publicLinkToggle.setChecked(false);
        }
      });
      privateLinkToggle
          .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              app.logEvent(logTag, "pressed tbLinkToPrivate", AppLogger.CLICK_LEVEL, R.id.tbLinkToPrivate);
              privateLinkToggle.setChecked(false);
              final String linkTag = String.format(renderer().app.locale, "%s.LinkToPrivate: ", "MemberIconsGrid");
              final LevActivity_Main mainActivity = renderer().app.mainActivity;
              // Without a main activity there is nothing to host the dialog, so the click does
              // nothing further.
              if (mainActivity == null) return;
              try {
                if (mainActivity.canShowDialog())
                  new LinkGroupJoinDialog();
              } catch (Exception ex) {
                renderer().app.logException(linkTag, ex, null);
              }
            }
          });
      inviteLinkToggle
          .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              app.logEvent(logTag, "pressed tbLinkInvite", AppLogger.CLICK_LEVEL, R.id.tbLinkInvite);
              app.mainActivity.drawerLayout.c(false);
              inviteLinkToggle.setChecked(false);
              // The invite task is created on the taskRunner of the adapter's group info and run
              // with an empty string argument.
              GroupInfo target = sectionAdapter.groupInfo.taskRunner;
              GroupInfo.CreateInviteTask callbackObj = target.new CreateInviteTask(null);
              callbackObj.execute("");
              // The hint is cleared before updateHintDrawable so the drawable reflects the button
              // without a hint.
              inviteLinkToggle.setHint(null);
              renderer().app.mainActivity.updateHintDrawable(inviteLinkToggle);
            }
          });
      refreshLinkToggle
          .setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              app.logEvent(logTag, "pressed tbLinkRefresh", AppLogger.CLICK_LEVEL, R.id.tbLinkRefresh);
              app.mainActivity.drawerLayout.c(false);
              refreshLinkToggle.setChecked(false);
              app.mainActivity.startGroupLinksRunnable.run();
              refreshLinkToggle.setHint(null);
              renderer().app.mainActivity.updateHintDrawable(refreshLinkToggle);
            }
          });

      myLinksText = root.findViewById(R.id.txtMyGroupLinks);
      subscriptionsText = root.findViewById(R.id.tvGroupLinkSubscriptions);
      subscriptionKeysText = root.findViewById(R.id.tvGroupLinkSubscriptionKeys);
      subscribersText = root.findViewById(R.id.tvGroupLinkSubscribers);
      myLinksText.setVisibility(View.GONE);
      subscriptionsText.setVisibility(View.VISIBLE);
      subscriptionKeysText.setVisibility(View.VISIBLE);
      subscribersText.setVisibility(View.VISIBLE);
      myLinksText.setVisibility(View.GONE);
      subscriptionsText.setText(resources.getString(R.string.linkgroup_subscriptions));
      subscriptionKeysText.setText(resources.getString(R.string.linkgroup_subscription_keys));
      subscribersText.setText(resources.getString(R.string.linkgroup_subscribers));
      subscriptionsLayout = root.findViewById(R.id.llGroupLinkSubscriptions);
      // Removing views without requesting layout, then invalidating, starts each list empty and
      // redrawn on every construction.
      subscriptionsLayout.removeAllViewsInLayout();
      subscriptionsLayout.setVisibility(View.VISIBLE);
      subscriptionsLayout.invalidate();
      subscriptionKeysLayout = root.findViewById(R.id.llGroupLinkSubscriptionKeys);
      subscriptionKeysLayout.removeAllViewsInLayout();
      subscriptionKeysLayout.setVisibility(View.VISIBLE);
      subscriptionKeysLayout.invalidate();
      subscribersLayout = root.findViewById(R.id.llGroupLinkSubscribers);
      subscribersLayout.removeAllViewsInLayout();
      subscribersLayout.setVisibility(View.VISIBLE);
      subscribersLayout.invalidate();
      // OWNER
      if (host.isOwner) {
        publicLinkToggle
            .setVisibility(app.isDriverMode ? View.GONE : View.VISIBLE);
        privateLinkToggle
            .setVisibility(app.isDriverMode ? View.GONE : View.VISIBLE);
        inviteLinkToggle
            .setVisibility(app.isDriverMode ? View.GONE : View.VISIBLE);
      } else {
        publicLinkToggle.setVisibility(View.GONE);
        privateLinkToggle.setVisibility(View.GONE);
        inviteLinkToggle.setVisibility(View.GONE);
      }
    }

    public void showGroupLinks() {
      // colour6 is compared with the current time in milliseconds: the section opens only while it
      // is not in the past, e.g. 5000 against a clock of 4000 opens it, while 3000 falls back to
      // refreshSections.
      long timestamp = host.groupRow.colour6;
      long now = clock.nowMillis();
      if (timestamp >= now) {
        prepareExpansion();
        linksGrid.setVisibility(View.VISIBLE);
        detailSmall.setVisibility(View.VISIBLE);
        setViewWidth(linksGrid, ViewGroup.LayoutParams.MATCH_PARENT);
        setViewHeight(linksGrid, ViewGroup.LayoutParams.WRAP_CONTENT);
        expanded = true;
        GroupInfo tabPage = sectionAdapter;
        final String logTag = String.format("%s.GetMyGroupLinks: ", "TabPageGroup");
        // The links are fetched on a separate thread so the UI thread is not blocked.
        Thread refreshThread = new Thread(new MainScreenRefreshTask(tabPage, logTag));
        refreshThread.start();
        {
          host.tabPage.updateMyGroupHeader();
        }
        // Must follow making detailSmall visible, because the header state is read from that view.
        updateHeaderVisibility();
      } else {
        refreshSections();
      }
    }

    public void updateHeaderVisibility() {
      // This local reads the view state and shadows the expanded field, which is not consulted
      // here.
      boolean expanded = detailSmall.getVisibility() == View.VISIBLE;
      if (expanded)
      {
        headerClosedText.setVisibility(View.GONE);
        headerClosed.setVisibility(View.GONE);
        // The open header text is kept GONE in both branches; only the closed header is ever
        // shown.
        headerOpenText.setVisibility(View.GONE);
      }
      else
      {
        headerOpenText.setVisibility(View.GONE);
        headerClosedText.setVisibility(View.VISIBLE);
        headerClosed.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Anonymous listeners use this to reach the outer renderer, since this inside them is the
     * listener.
     */
    final GroupSectionRenderer renderer() {
      return GroupSectionRenderer.this;
    }
  } // GroupLinksSection
  public class ExpandableGridSection extends SectionBase {
    public RelativeLayout closedHeader;
    public TextView headerOpenText;
    public TextView headerClosedText;
    public GridLayout gridLayout;
    public ViewGroup parentView;
    public TextView groupNameText;

    public LinearLayout menuInnerGrid;
    public LinearLayout editLayout;
    public LinearLayout freeTesterLayout;
    public LinearLayout menuLayout;

    public ToggleButton groupMapButton;

    public ToggleButton menuBackButton;
    public ToggleButton mainMenuButton;
    public ToggleButton selectToggle;
    public ToggleButton addPlaceButton;
    public ToggleButton groupEditButton;
    public ToggleButton groupDeleteButton;
    public ToggleButton absTimestampsButton;
    public ToggleButton groupCreditButton;
    public ToggleButton addMemberButton;
    public ToggleButton settingToggleY;
    public ToggleButton allGroupsButton;
    public ToggleButton checkToggle;

    public ToggleButton helpButton;
    public LinearLayout helpLayout;
    public ToggleButton publicLinkButton;

    public TextView facebookPageText;
    public TextView facebookAppText;

    public final Runnable editGroupPrompt = new Runnable() {
      @Override
      public void run() {
        String field = sectionAdapter.groupInfo.groupName;
        String messageJ = resources.getString(R.string.yesno_choose_better_name_for_this_group);
        String neverAskJ = resources.getString(R.string.btn_stop_asking);
        String laterJ = resources.getString(R.string.btn_later);
        String captionJ = resources.getString(R.string.yesno_edit_group);
        // The prompt always uses filtersSection's runnables, not those of the instance it is
        // declared in.
        ExpandableGridSection section = filtersSection;
        new YesNoDialog(captionJ, null, field, messageJ, neverAskJ, null, laterJ, section.suppressEditPrompt, null, section.editGroupPrompt, app.mainActivity, null);
      }
    };
    public final Runnable suppressEditPrompt = new Runnable() {
      @Override
      @SuppressLint("ApplySharedPref")
      public void run() {
        // The preference is written from isServiceRunning, which is set to false just before, so
        // the key is always saved as false and the field is changed as a side effect.
        app.isServiceRunning = false;
        // commit writes synchronously, which the lint suppression above allows in place of apply.
        app.prefs.edit()
            .putBoolean("PromptFirstTimeUserToEditGroup", app.isServiceRunning)
            .commit();
      }
    };
    public final Runnable openGroupAction = new Runnable() {
      @Override
      public void run() {
        new GroupEditDialog(sectionAdapter.groupInfo);
      }
    };
    public final Runnable loadGroupsAction = new Runnable() {
      @Override
      public void run() {
        // Groups are loaded through the host's tabPage, with an empty string as the task argument.
        GroupInfo groupInfo = host.tabPage;
        GroupInfo.LoadGroupsTask task = groupInfo.new LoadGroupsTask(null);
        task.execute("");
      }
    };
  } // ExpandableGridSection

  public static
  class SectionBase {
    public LevActivity_Main.GroupItem host;
    public boolean expanded;
    public boolean hidden;
    public boolean enabled;
    public String title;
    public Drawable icon;
    /**
     * A new section starts collapsed, not hidden, disabled, with an empty title and no icon.
     */
    public SectionBase() {
      expanded = false;
      title = "";
      icon = null;
      hidden = false;
      enabled = false;
    }
  }

  public final Resources resources;
  public LinearLayout bodyLayout;
  public RelativeLayout headerLayout;
  public int sectionIndex;
  public View headerView;

  public PatientsSection bannersSection;
  public ContactsSection actionSection;
  public FavouritesSection headersSection;
  public InvitesSection deviceTab;
  public BlankGroupSection invitesSection;
  public ExpandableGridSection filtersSection;

  public GroupInfo sectionAdapter;

  public ToggleButton toggleButton;
  public MemberGridAdapter memberGrid;

  public final Context context;
  public final Lev_ThisApplication app;
  public final DateUtils clock;
  public LinearLayout headerLayout2;
  public Lev_ThisApplication.LocatedDevice appState;
  public GridLayout gridLayout;
  public LinearLayout detailLayout;
  /**
   * Static, so one value is shared by every renderer instance.
   */
  public static Lev_ThisApplication.LocatedDevice defaultState;
}
