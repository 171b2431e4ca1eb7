package com.torrenia.mobility.levmobility;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import databasehelper.ItemRecords;
import app.database.DateUtils;
import app.helpers.LevAlertDialog;

/**
 * Dialog state for editing one task: reads its toggles into task.flags and shows the task's
 * duration, images and title.
 */
public class EditTaskDialog {
    public final Lev_ThisApplication app;
    public final DateUtils formatter;
    public final String dialogTag;
    public ItemRecords.TaskData task;


    /**
     * Converts a duration into seek bar steps of 300000; e.g. 650000 gives progress 2 and keeps
     * remainder 50000 in the bar's tag.
     */
    public final void setDurationProgress(Long duration) {
        String dbgPreamble = "Dialog_EditTask".concat(".setDurationAdjustProgress: ");
        int offsetAdjustValue = durationSeekBar.getMax()+1;

        int progressValue = (int) (duration / 300000L);
        // Fit duration unit count into allowed seekBar steps
        while (progressValue > durationSeekBar.getMax()) {
            progressValue -= offsetAdjustValue;
        }
        long remainder = duration % 300000L;
        durationSeekBar.setTag(remainder);
        durationSeekBar.setProgress(progressValue);
    }

    public void collectFlags() {
        // Built from zero, so task.flags keeps no bits that these toggles do not set.
        long flags = 0;
        // Inverted: bit 0x2 is set when disabledToggle is unchecked.
        if (!disabledToggle.isChecked()) flags |= 0x2L;
        if (flagBit5Toggle.isChecked()) flags |= 0x20L;
        if (doOnceToggle.isChecked()) flags |= 0x40L;
        if (callSendToggle.isChecked()) flags |= 0x80L;
        if (cancelToggle.isChecked()) flags |= 0x800L;
        if (flagLocked.isChecked()) flags |= 0x1000L;
        if (dayOnToggle.isChecked()) flags |= 0x8000L;
        if (flagNotify.isChecked()) flags |= 0x10000L;
        if (dailyToggle.isChecked()) flags |= 0x20000L;
        if (allDayEditToggle.isChecked()) flags |= 0x8000000L;
        if (durationToggle.isChecked()) flags |= 0x20000000L;
        if (flagHidden.isChecked()) flags |= 0x80000000L;
        if (flagFavorite.isChecked()) flags |= 0x40000000L;
        if (estCompleteToggle.isChecked()) flags |= 0x80000L;
        if (callOffToggle.isChecked()) flags |= 0x40000L;
        if (cancelSmsToggle.isChecked()) flags |= 0x20000000000L;
        if (flagArchived.isChecked()) flags |= 0x40000000000L;
        if (flagVibrate.isChecked()) flags |= 0x200000000000L;
        if (callDialToggle.isChecked()) flags |= 0x400000000000L;
        if (flagBackup.isChecked()) flags |= 0x800000000000L;
        if (flagStarred.isChecked()) flags |= 0x200000000000000L;
        if (flagTagged.isChecked()) flags |= 0x800000000000000L;
        if (flagEncrypted.isChecked()) flags |= 0x2000000000000000L;
        if (doubleSmsToggle.isChecked()) flags |= 0x1000000000000000L;
        if (estCompleteSmsToggle.isChecked()) flags |= 0x2000000000000L;
        if (completeSmsToggle.isChecked()) flags |= 0x1000000000000L;
        if (deleteToggle.isChecked()) flags |= 0x4000000000000000L;
        task.flags = flags;
        // flagMarker checks 192, which is bits 0x40 and 0x80, the bits from doOnceToggle and
        // callSendToggle.
        task.flagMarker = Lev_ThisApplication.hasAnyFlagLong(task.flags.longValue(), 192L) ? 1L : 0L;
    }

    public Bitmap fromPhoto = null;
    public Bitmap taskImageAlt = null;

    public void setTaskImage(Bitmap b, boolean useAltImage) {
        String.format("%s.setTaskInfoImage: ", "Dialog_EditTask");
        // useAltImage picks the paint image view, otherwise the photo view; each view's tag is
        // updated along with its bitmap.
        if (useAltImage) {
            taskImageAlt = b;
            infoPaintImage.setTag(app.colorHelper.bitmapToTag(b));
            infoPaintImage.setImageBitmap(b);
            infoPaintImage.invalidate();
        } else {
            fromPhoto = b;
            infoPhotoImage.setTag(app.colorHelper.bitmapToTag(b));
            infoPhotoImage.setImageBitmap(b);
            infoPhotoImage.invalidate();
        }
    }

    public void setInfoText(String infoText) {
        // A null infoText gives just the tag and a colon; otherwise infoText goes on a second
        // line.
        String titleText = infoText == null ? String.format("%s:", dialogTag) : String.format("%s:\n%s", dialogTag, infoText);
        buttonPanel.setTitle(titleText);
        // The button panel and the title view always get the same text.
        this.titleText.setText(titleText);
    }

    // Controls
    public ToggleButton disabledToggle;
    public ToggleButton cancelToggle;
    public ToggleButton doOnceToggle;
    public ToggleButton callOffToggle;
    public ToggleButton callSendToggle;
    public ToggleButton callDialToggle;
    public ToggleButton dayOnToggle;

    public ToggleButton dailyToggle;
    public ToggleButton allDayEditToggle;

    public ToggleButton doubleSmsToggle;
    public ToggleButton estCompleteSmsToggle;
    public ToggleButton completeSmsToggle;
    public ToggleButton cancelSmsToggle;

    public ToggleButton durationToggle;
    public ToggleButton estCompleteToggle;

    public ToggleButton flagBit5Toggle;

    public ToggleButton flagStarred;
    public ToggleButton flagFavorite;
    public ToggleButton flagHidden;
    public ToggleButton flagArchived;
    public ToggleButton flagDeleted;
    public ToggleButton flagTagged;
    public ToggleButton flagEncrypted;
    public ToggleButton flagNotify;
    public ToggleButton flagVibrate;
    public ToggleButton flagBackup;
    public ToggleButton flagLocked;

    public ToggleButton deleteToggle;

    public LinearLayout durationLayout;
    public SeekBar durationSeekBar;
    public ImageView infoPhotoImage;
    public ImageView infoPaintImage;
    public TextView titleText;
    public LevAlertDialog buttonPanel;


}
