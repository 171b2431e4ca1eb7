/*
 * One click handler for a journey dialog, whose behaviour is fixed by the action code given at
 * construction: 0 saves, 1 clears, 2 closes, and any other code treats the clicked view as a
 * goto-mode radio button. Save and clear both validate input, apply field edits, copy the dialog's
 * journey fields into journeyData.memberRow and may queue a start or end SMS in the background.
 * They then write the group and member rows to the database and start updateGotoPlaceRunnable on a
 * new thread. Picking a radio button resets dialog state and redraws the fields without writing
 * anything.
 */
package app.helpers;

import android.view.View;
import android.widget.RadioButton;

import app.database.AppLogger;

import com.torrenia.mobility.levmobility.JourneyDialog;
import com.torrenia.mobility.levmobility.Lev_ThisApplication;

public final class JourneyDialogClickListener implements View.OnClickListener {
  /**
   * Values other than 0, 1 and 2 fall to the default branch, which casts the clicked view to
   * RadioButton.
   */
  public final int action;
  public final JourneyDialog dialog;

  public JourneyDialogClickListener(JourneyDialog dialog, int action_in) {
    this.action = action_in;
    this.dialog = dialog;
  }

  @Override
  public final void onClick(View v) {
    switch (action) {
      case 0: {
        String tag = String.format("%s.SaveClick: ", "Dialog_JourneyZZZ");
        try {
          dialog.app.logAction(tag, "action SaveClick", AppLogger.LEVEL_INFO, tag.hashCode());

          // When validation fails nothing is changed, sent or saved.
          if (dialog.validateInput()) {
            // Called before any field is read, so the copy below uses the values as they stand
            // after it.
            dialog.applyFieldChanges();

            // The ETA is kept as a Long in the ETA text view's tag. A tag of another type throws
            // ClassCastException, which is logged, and nothing is saved.
            dialog.eta = (Long) dialog.etaText.getTag();

            // With the free-text option chosen, the free text becomes the place name.
            if (dialog.freeTextRadio.isChecked()) {
              dialog.placeName = dialog.freeText;
            }

            // Every journey field is copied. placeId, nearPlaceId, arriveSentMillis and
            // endSentMillis are reset to null, and each boolean is stored as 1L or 0L.
            dialog.journeyData.memberRow.gotoMode = dialog.gotoMode;
            dialog.journeyData.memberRow.placeName = dialog.placeName;
            dialog.journeyData.memberRow.placeAddress = dialog.placeAddress;
            dialog.journeyData.memberRow.contactName = dialog.contactName;
            dialog.journeyData.memberRow.contactPhone = dialog.contactPhone;
            dialog.journeyData.memberRow.freeText = dialog.freeText;
            dialog.journeyData.memberRow.etaMillis = dialog.eta;
            dialog.journeyData.memberRow.lateArriveEnabled = dialog.lateArriveEnabled ? 1L : 0L;
            dialog.journeyData.memberRow.placeId = null;
            dialog.journeyData.memberRow.lateArriveFormat = dialog.lateArriveFormat;
            dialog.journeyData.memberRow.lateArriveText = dialog.lateArriveText;
            dialog.journeyData.memberRow.lateMinutes = dialog.lateMinutes;
            dialog.journeyData.memberRow.smsEnabled = dialog.smsEnabled ? 1L : 0L;
            dialog.journeyData.memberRow.smsRecipientName = dialog.smsRecipientName;
            dialog.journeyData.memberRow.smsRecipientPhone = dialog.smsRecipientPhone;
            dialog.journeyData.memberRow.startSmsEnabled = dialog.startSmsEnabled ? 1L : 0L;
            dialog.journeyData.memberRow.arriveSentMillis = null;
            dialog.journeyData.memberRow.untilFormat = dialog.untilFormat;
            dialog.journeyData.memberRow.arriveFormat = dialog.arriveFormat;
            dialog.journeyData.memberRow.startSmsText = dialog.startSmsText;
            dialog.journeyData.memberRow.nearPlaceSmsEnabled = dialog.nearPlaceSmsEnabled ? 1L : 0L;
            dialog.journeyData.memberRow.nearPlaceId = null;
            dialog.journeyData.memberRow.nearPlaceFormat = dialog.nearPlaceFormat;
            dialog.journeyData.memberRow.nearPlaceSmsText = dialog.nearPlaceSmsText;
            dialog.journeyData.memberRow.radiusMeters = dialog.radiusMeters;
            dialog.journeyData.memberRow.endSmsEnabled = dialog.endSmsEnabled ? 1L : 0L;
            dialog.journeyData.memberRow.endSentMillis = null;
            dialog.journeyData.memberRow.endArrivedFormat = dialog.arrivedFormat;
            dialog.journeyData.memberRow.endFormat = dialog.endFormat;
            dialog.journeyData.memberRow.endSmsText = dialog.endSmsText;

            // The start SMS needs every condition: driver app, goto mode above 0, a non-empty
            // recipient phone and start text, and both the general and start SMS switches on. A
            // null phone or text throws here, and the catch skips the save.
            if (dialog.app.isDriverApp
                && dialog.gotoMode > 0 && dialog.smsRecipientPhone.length() > 0 && dialog.startSmsText.length() > 0
                && dialog.smsEnabled && dialog.startSmsEnabled) {
              // Mode 1 formats with arriveFormat and any higher mode with untilFormat. The result
              // replaces the dialog's startSmsText after the row already took its value above.
              dialog.startSmsText = dialog.formatSms((dialog.gotoMode == 1) ? dialog.arriveFormat : dialog.untilFormat);
              Lev_ThisApplication.SendSmsRunnable sendSms = dialog.app.new SendSmsRunnable(dialog.smsRecipientPhone, dialog.startSmsText);
              dialog.app.runInBackground(sendSms);
              // Stamped when the send is queued, replacing the null set above.
              dialog.journeyData.memberRow.arriveSentMillis = dialog.clock.nowMillis();
            }

            // Group and member are upserted on the calling thread before updateGotoPlaceRunnable starts on a
            // new thread.
            dialog.app.database.groupTable.update(dialog.journeyData.groupRow);
            dialog.app.database.gotoTable.update(dialog.journeyData.memberRow);

            // An exception from either update jumps to the catch, so the runnable starts only
            // after both writes have returned.
            new Thread(dialog.updateGotoPlaceRunnable).start();
          }
        } catch (Exception e) {
          // A failure is logged and the dialog stays open. memberRow may already hold some of the
          // copied values.
          dialog.app.logError(tag, e, null);
        }
      }
      break;
      case 1: {
        String tag = String.format("%s.ClearClick: ", "Dialog_JourneyZZZ");
        try {
          dialog.app.logAction(tag, "action ClearClick", AppLogger.LEVEL_INFO, tag.hashCode());
          if (dialog.validateInput()) {
            dialog.applyFieldChanges();
            // The ETA is cleared in the dialog and its display before the copy, so etaMillis is
            // stored as null.
            dialog.eta = null;
            dialog.renderEta(null);
            // Stays null unless an end SMS is queued below, and is then stored as endSentMillis.
            Long endSent = null;
            if (dialog.freeTextRadio.isChecked()) {
              dialog.placeName = dialog.freeText;
            }

            // Same conditions as the start SMS, but with the end SMS switch and endSmsText.
            if (dialog.app.isDriverApp
                && dialog.gotoMode > 0 && dialog.smsRecipientPhone.length() > 0 && dialog.endSmsText.length() > 0
                && dialog.smsEnabled && dialog.endSmsEnabled) {
              // Mode 1 uses endFormat and other modes use arrivedFormat. The copy runs later, so
              // the row stores this formatted text.
              dialog.endSmsText = dialog.formatSms((dialog.gotoMode == 1) ? dialog.endFormat : dialog.arrivedFormat);
              Lev_ThisApplication.SendSmsRunnable sendSms = dialog.app.new SendSmsRunnable(dialog.smsRecipientPhone, dialog.endSmsText);
              dialog.app.runInBackground(sendSms);
              endSent = dialog.clock.nowMillis();
            }

            // Resets the dialog to no destination: goto mode 0, place name "none", free-text box
            // hidden and the none radio selected. renderJourneyFields then redraws from this
            // state.
            dialog.selectedPlace = null;
            dialog.journeyListLayout.setVisibility(View.GONE);

            // Reset only after the SMS block, which needs the previous mode to choose its format.
            dialog.gotoMode = 0L;
            dialog.placeName = "none";
            dialog.freeTextPlaceEdit.setVisibility(View.GONE);
            dialog.selectedRadio = dialog.noneRadio;

            dialog.renderJourneyFields(); // refresh

            dialog.journeyData.memberRow.gotoMode = dialog.gotoMode;
            dialog.journeyData.memberRow.placeName = dialog.placeName;
            dialog.journeyData.memberRow.placeAddress = dialog.placeAddress;
            dialog.journeyData.memberRow.contactName = dialog.contactName;
            dialog.journeyData.memberRow.contactPhone = dialog.contactPhone;
            dialog.journeyData.memberRow.freeText = dialog.freeText;
            dialog.journeyData.memberRow.etaMillis = dialog.eta;
            dialog.journeyData.memberRow.lateArriveEnabled = dialog.lateArriveEnabled ? 1L : 0L;
            dialog.journeyData.memberRow.placeId = null;
            dialog.journeyData.memberRow.lateArriveFormat = dialog.lateArriveFormat;
            dialog.journeyData.memberRow.lateArriveText = dialog.lateArriveText;
            dialog.journeyData.memberRow.lateMinutes = dialog.lateMinutes;
            dialog.journeyData.memberRow.smsEnabled = dialog.smsEnabled ? 1L : 0L;
            dialog.journeyData.memberRow.smsRecipientName = dialog.smsRecipientName;
            dialog.journeyData.memberRow.smsRecipientPhone = dialog.smsRecipientPhone;
            dialog.journeyData.memberRow.startSmsEnabled = dialog.startSmsEnabled ? 1L : 0L;
            // The start SMS timestamp is cleared on every clear.
            dialog.journeyData.memberRow.arriveSentMillis = null;
            dialog.journeyData.memberRow.untilFormat = dialog.untilFormat;
            dialog.journeyData.memberRow.arriveFormat = dialog.arriveFormat;
            dialog.journeyData.memberRow.startSmsText = dialog.startSmsText;
            dialog.journeyData.memberRow.nearPlaceSmsEnabled = dialog.nearPlaceSmsEnabled ? 1L : 0L;
            dialog.journeyData.memberRow.nearPlaceId = null;
            dialog.journeyData.memberRow.nearPlaceFormat = dialog.nearPlaceFormat;
            dialog.journeyData.memberRow.nearPlaceSmsText = dialog.nearPlaceSmsText;
            dialog.journeyData.memberRow.radiusMeters = dialog.radiusMeters;
            dialog.journeyData.memberRow.endSmsEnabled = dialog.endSmsEnabled ? 1L : 0L;
            dialog.journeyData.memberRow.endSentMillis = endSent;
            dialog.journeyData.memberRow.endArrivedFormat = dialog.arrivedFormat;
            dialog.journeyData.memberRow.endFormat = dialog.endFormat;
            dialog.journeyData.memberRow.endSmsText = dialog.endSmsText;

            // The database writes and the runnable start follow the same order as in save.
            dialog.app.database.groupTable.update(dialog.journeyData.groupRow);
            dialog.app.database.gotoTable.update(dialog.journeyData.memberRow);

            new Thread(dialog.updateGotoPlaceRunnable).start();
          }
          // END validateInput()
        } catch (Exception e) {
          dialog.app.logError(tag, e, null);
        }
      }
      break;
      // Closes without validating or saving.
      case 2: {
        // close this dialog
        dialog.closeClick();
      }
      break;
      default: {
        // a goto mode radio button was picked: reset the journey fields for it
        RadioButton rb2 = (RadioButton) v;
        // The clicked radio becomes selectedRadio. Mode and place go back to none, and the
        // database is not touched until save or clear.
        dialog.journeyListLayout.setVisibility(View.GONE);
        dialog.gotoMode = 0L;
        dialog.placeName = "none";
        dialog.freeTextPlaceEdit.setVisibility(View.GONE);
        dialog.selectedRadio = rb2;
        dialog.selectedPlace = null;

        dialog.renderJourneyFields();
      }
      break;
    }
  }
}
