/*
 * Shows one picture with an optional painted overlay and lets the user either pan, zoom, rotate
 * and square-crop it or draw freehand strokes on it, then hands the resulting pair of bitmaps back
 * to whichever holder on the shared app object supplied them. onCreate reads the intent extras,
 * loads the source bitmaps from that holder (or from a drawable, a file or Base64 strings) and
 * wires the buttons. In crop mode the gesture listeners change the shared scale and translation
 * fields, clampTranslation keeps the two stacked image views aligned, and cropVisibleBitmap turns
 * that state into a square bitmap. In paint mode a PaintView sized to the image's aspect ratio
 * records one Path, and saveImage flattens it onto the existing overlay. A repeating watchdog
 * timer runs between the start and stop callbacks, and a local broadcast can close the screen.
 */
package com.torrenia.mobility.levmobility;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.data.TextCodec;
import app.database.AppLogger;
import app.database.DateUtils;
import app.database.RepeatingTimer;
import app.helpers.ImageScaler;
import app.helpers.LocaleActivity;
import app.helpers.LocaleHelper;
import com.torrenia.mobility.trustedelderlycare.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Inner classes and anonymous listeners read and write the public fields directly, so scale,
 * minScale, imageWidth and imageHeight act as one shared view state for both image views of the
 * current mode.
 */
public class LevActivityFrag_EditImage extends LocaleActivity
{
    public static final int unset = 0;

    public Context context;
    public Resources resources;
    public DateUtils clock;

    public PaintView paintView;

    public RelativeLayout cropLayout;
    public RelativeLayout paintLayout;
    public RelativeLayout panLayout;
    public LinearLayout paintCanvasLayout;

    public TextView expandButton;
    public TextView collapseButton;
    public TextView rotateButton;
    public TextView cropButton;
    public TextView doneButton;
    public TextView clearButton;
    public Button   saveButton;

    public ImageView cropImage;
    public ImageView cropPaintImage;
    public ImageView paintImage;
    public ImageView paintExistingImage;
    public ImageView mainImage;

    public ImageView cropDestImage;
    public ImageView cropDestPaint;
    public ImageView paintDestImage;
    public ImageView paintDestPaint;

    public View rootLayout;
    public LinearLayout menuLayout;
    public TextView headerText;
    public TextView pinchHint;

    /**
     * isEditMode is set only when the intent carries an EditMode extra; a value of "crop" or
     * "paint" sets the matching flag, and any other value leaves both false, so the crop layout is
     * shown with the crop button hidden.
     */
    public boolean isEditMode = false;
    public boolean isCropMode = false;
    public boolean isPaintMode = false;
    /**
     * Each of these flags names the holder on app that supplied the bitmaps. onCreate loads from
     * the first flag that is set, in this order, but the done button hands results to every holder
     * whose flag is set.
     */
    public boolean isEditTaskAction = false;
    public boolean isEditMessage = false;
    public boolean isEditMember = false;
    public boolean isEditGroupIcon = false;
    public boolean isEditGroupProfile = false;
    public boolean isEditTaskInfo = false;

    /**
     * Last screen width seen, kept as text in preferences; onCreate compares it with the current
     * width and rewrites it when they differ.
     */
    public String widthPixelsText = "0";

    /**
     * scaleToFit sets minScale to the bitmap's long side over its short side (1.5 for a 1200x800
     * bitmap) and resets scale to it; onScale then keeps scale between minScale and maxScale.
     */
    public float minScale = 1f;
    public float maxScale = 10f;
    public float scale = 1f;
    /**
     * After onCreate these hold the source bitmap's size, but scaleToFit replaces them with
     * view-based sizes that clampTranslation uses, and saveImage reads them as the target size of
     * the painted layer, so their meaning depends on which of these ran last.
     */
    public float imageWidth = 40f;
    public float imageHeight = 40f;

    public ScaleGestureDetector scaleDetector;
    public GestureDetector panDetector;

    /**
     * Built in onStart, and in onResume when it is null; stopped in onPause and onStop, and onStop
     * also drops it so the next onStart builds a fresh one.
     */
    public RepeatingTimer refreshTimer = null;

    public LocalBroadcastManager broadcastManager;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final String tag = String.format("%s.onCreate: ", "LevActivityFrag_EditImage");
        // The application-wide context is used for resources and inflation rather than the
        // activity itself, so the inflated layout uses whatever locale LocaleHelper applied to
        // that context.
        context = LocaleHelper.appContext;
        resources = context.getResources();

        clock = app.dateUtils;
        // Published before any view exists; PaintView instances are later built with this field as
        // their context, and onPause and onStop clear it only while it still points here.
        app.editImageFragment = this;

        isBlocked = false;

        // The close receiver is registered before the orientation check can return early, so the
        // unconditional unregister in onDestroy always has a matching registration.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(app.closeActionName);
        broadcastManager.registerReceiver(closeReceiver, intentFilter);

        widthPixelsText = app.getStringPref("widthPixels", widthPixelsText);

        // When setRequiredOrientation reports a block, onCreate stops here with no layout set;
        // onStart and onResume then skip the timer because isBlocked stays true.
        isBlocked = app.setRequiredOrientation(tag, requiredOrientation); if (isBlocked) return;

        isBlocked = false;

        // The current width is formatted with app.locale so that it compares as text with the
        // stored value; for example, a stored "1080" against a current "1440" commits "1440"
        // synchronously.
        String screenWidthPixels = String.format(app.locale, "%d", app.displayMetrics.widthPixels);

        if (!widthPixelsText.equals(screenWidthPixels))
        {
            widthPixelsText = screenWidthPixels;

            SharedPreferences.Editor preferencesEditor = app.preferences.edit();
            preferencesEditor.putString("widthPixels", widthPixelsText);
            preferencesEditor.commit();
        }

        // The colour arrives as a long and is cast to int at the background call, which keeps its
        // low 32 bits as the ARGB value.
        long colour = getIntent().getLongExtra("MyThemeColour", app.colorHelper.hslDefaultHue);

        String editMode = getIntent().getStringExtra("EditMode");
        if (editMode != null)
        {
            isEditMode = true;

            if (editMode.equals("crop"))
            {
                isCropMode = true;
            }

            if (editMode.equals("paint"))
            {
                isPaintMode = true;
            }
        }

        Bitmap paintBitmap = null;

        setContentView(LayoutInflater.from(context).inflate(R.layout.activity_edit_image, null));

        rootLayout = findViewById(R.id.llActivityEditImage);
        rootLayout.setBackgroundColor((int)colour);

        Bitmap backupBitmap = null;

        // finishActivity only posts finish() to the root view, so onCreate keeps running when a
        // holder is null; reading the null holder later throws inside the loading try block, the
        // exception is logged, and the cross bitmap is shown until the posted finish runs.
        isEditTaskAction = (getIntent().getStringExtra("EditTaskActionImage") != null);
        if (isEditTaskAction && (app.storyManager == null)) finishActivity();

        isEditMessage = (getIntent().getStringExtra("EditMessageImage") != null);
        if (isEditMessage && (app.preferenceStore == null)) finishActivity();

        isEditMember = (getIntent().getStringExtra("EditMemberImage") != null);
        if (isEditMember && (app.dialogManager == null)) finishActivity();

        isEditGroupIcon = (getIntent().getStringExtra("EditGroupIconImage") != null);
        if (isEditGroupIcon && (app.cacheManager == null)) finishActivity();

        isEditGroupProfile = (getIntent().getStringExtra("EditGroupProfileImage") != null);
        if (isEditGroupProfile && (app.cacheManager == null)) finishActivity();

        isEditTaskInfo = (getIntent().getStringExtra("EditTaskInfoImage") != null);
        if (isEditTaskInfo && (app.fileManager == null)) finishActivity();

        // The back text finishes through the posted path, like the hardware back key.
        TextView back = findViewById(R.id.txtBack);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String tag = String.format("%s.txtBack.onClick: ", "LevActivityFrag_EditImage");

                finishActivity();
            }
        });

        cropLayout = findViewById(R.id.rlEditImageCrop);
        paintLayout = findViewById(R.id.rlEditImagePaint);

        panLayout = findViewById(R.id.rlEditImagePan);
        pinchHint = findViewById(R.id.txtEditImagePinch);
        TextView zoom = findViewById(R.id.txtZoomLevel); zoom.setVisibility(View.GONE);
        TextView xy   = findViewById(R.id.txtXY);        xy.setVisibility(View.GONE);

        LinearLayout llEditImage = findViewById(R.id.llEditImage);
        menuLayout = findViewById(R.id.llEditImageMenu);

        // The display metrics are captured first so that isWiderThanTall reflects the current
        // screen: the menu stacks vertically in landscape and horizontally in portrait.
        app.captureDisplayMetrics(this);

        if (app.isWiderThanTall())
        {
            menuLayout.setOrientation(LinearLayout.VERTICAL);
        }
        else
        {
            menuLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        cropImage      = findViewById(R.id.imgEditCropImage);
        cropPaintImage = findViewById(R.id.imgEditCropPaint);
        paintImage     = findViewById(R.id.imgEditPaintImage);
        paintExistingImage = findViewById(R.id.imgEditPaintExistingPaint);

        // The mode decides which pair of image views is visible; mainImage points at the visible
        // base view, which receives the source bitmap once loading is done.
        if (isPaintMode)
        {
            cropLayout.setVisibility(View.GONE);
            paintLayout.setVisibility(View.VISIBLE);

            panLayout.setVisibility(View.GONE);
            pinchHint.setVisibility(View.GONE);

            cropImage.setVisibility(View.GONE);
            cropPaintImage.setVisibility(View.GONE);

            paintImage.setVisibility(View.VISIBLE);
            paintExistingImage.setVisibility(View.VISIBLE);

            mainImage = paintImage;
        }
        else
        {
            cropLayout.setVisibility(View.VISIBLE);
            paintLayout.setVisibility(View.GONE);

            panLayout.setVisibility(View.VISIBLE);
            pinchHint.setVisibility(View.VISIBLE);

            paintImage.setVisibility(View.GONE);
            paintExistingImage.setVisibility(View.GONE);

            cropImage.setVisibility(View.VISIBLE);
            cropPaintImage.setVisibility(View.VISIBLE);

            mainImage = cropImage;
        }

        // The detectors are created only once the views exist; onTouchEvent returns early while
        // either is still null.
        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureListener());
        panDetector = new GestureDetector(this, new PanGestureListener());

        headerText = (TextView) findViewById(R.id.txtheader);

        if (isEditMode)
        {
            headerText.setText(resources.getString(R.string.btn_edit));

            if (isCropMode) app.setTextDrawable(headerText, app.colorHelper.editCropDrawable);
            if (isPaintMode) app.setTextDrawable(headerText, app.colorHelper.markerPenDrawable);
        }
        else
        {
            headerText.setText(resources.getString(R.string.group_menu_view));
            app.setTextDrawable(headerText, app.colorHelper.viewDrawable);
        }

        // In paint mode a rotation turns both views by 90 degrees and replaces the PaintView with
        // a new one sized to the new aspect ratio, so any unsaved strokes are dropped. The size
        // starts at the display width and shrinks to fit paintImage's height: an 800x1200 bitmap
        // on a 1080-wide screen gives 1080x1620, and with a 1400-high view this becomes 933x1400.
        rotateButton = findViewById(R.id.txtRotateSrc);
        rotateButton.setVisibility(View.VISIBLE);
        rotateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                final String logTag = String.format(app.locale, "%s.txtRotateSrc.onClick: ", "LevActivityFrag_EditImage");

                if (isPaintMode)
                {
                    rotateBitmap(paintImage, 90);
                    rotateBitmap(paintExistingImage, 90);
                    float rotateWidth = (float)paintImage.getWidth();
                    float rotateHeight = (float)paintImage.getHeight();

                    BitmapDrawable bitmapDrawable;
                    Bitmap bitmap;
                    bitmapDrawable = (BitmapDrawable) paintImage.getDrawable();
                    bitmap = bitmapDrawable.getBitmap();
                    imageWidth = (float)bitmap.getWidth();
                    imageHeight = (float)bitmap.getHeight();

                    float imageRatio = imageHeight / imageWidth;

                    float newWidth = app.displayMetrics.widthPixels;
                    float newHeight = newWidth * imageRatio;

                    if (newHeight > rotateHeight)
                    {
                        newHeight = rotateHeight;
                        newWidth = newHeight / imageRatio;
                    }

                    // A new view is built instead of resizing the old one, and removeAllViews
                    // removes the previous canvas before the new one is added.
                    paintView = new PaintView(app.editImageFragment, null);

                    // An ImageView given a null bitmap still holds a BitmapDrawable whose bitmap
                    // is null, and that is what this detects: without an overlay the strokes sit
                    // on white, and with one the background stays transparent so the overlay and
                    // the photo show through.
                    if (((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap() == null)
                    {
                        paintView.setBackgroundColor(app.colorHelper.whiteColor);
                    }
                    else
                    {
                        paintView.setBackgroundColor(app.colorHelper.transparentColor);
                    }

                    paintView.updateStrokeWidth((int)newWidth, (int)newHeight);
                    paintCanvasLayout.removeAllViews();
                    paintCanvasLayout.addView(paintView, (int)newWidth, (int)newHeight);
                }
                else
                {
                    // In crop mode both stacked views are turned together and refitted so they
                    // stay aligned; any earlier crop preview is hidden because it no longer
                    // matches, and the crop button returns.
                    rotateBitmap(cropImage, 90);
                    rotateBitmap(cropPaintImage, 90);
                    scaleToFit(cropImage);
                    scaleToFit(cropPaintImage);
                    doneButton.setVisibility(View.GONE);
                    cropDestImage.setVisibility(View.GONE);
                    cropDestPaint.setVisibility(View.GONE);
                    cropButton.setVisibility((isCropMode ? View.VISIBLE : View.GONE));
                }
            }
        });

        // Expand is offered only in crop mode and toggles with collapse. Both refit the views
        // after a zero-degree rotation, which leaves the orientation as it was; expand also posts
        // an ImageScaler for each view after the refit.
        expandButton = findViewById(R.id.txtExpand);
        expandButton.setVisibility((isPaintMode ? View.GONE : View.VISIBLE));

        expandButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                rotateBitmap(cropImage, 0);
                rotateBitmap(cropPaintImage, 0);
                scaleToFit(cropImage);
                scaleToFit(cropPaintImage);

                // These are posted after the refit runnables that scaleToFit queued, so they run
                // after them on the same queue.
                rootLayout.post(new ImageScaler(LevActivityFrag_EditImage.this, cropImage));
                rootLayout.post(new ImageScaler(LevActivityFrag_EditImage.this, cropPaintImage));

                doneButton.setVisibility(View.GONE);
                cropDestImage.setVisibility(View.GONE);
                cropDestPaint.setVisibility(View.GONE);
                cropButton.setVisibility((isCropMode ? View.VISIBLE : View.GONE));

                collapseButton.setVisibility(View.VISIBLE);
                expandButton.setVisibility(View.GONE);
            }
        });

        // Collapse starts hidden, refits both views without the ImageScaler step, and hands
        // control back to expand.
        collapseButton = findViewById(R.id.txtCollapse);
        collapseButton.setVisibility(View.GONE);

        collapseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                rotateBitmap(cropImage, 0);
                rotateBitmap(cropPaintImage, 0);
                scaleToFit(cropImage);
                scaleToFit(cropPaintImage);

                doneButton.setVisibility(View.GONE);
                cropDestImage.setVisibility(View.GONE);
                cropDestPaint.setVisibility(View.GONE);
                cropButton.setVisibility((isCropMode ? View.VISIBLE : View.GONE));

                expandButton.setVisibility(View.VISIBLE);
                collapseButton.setVisibility(View.GONE);
            }
        });

        // This menu entry stays hidden; the same local variable is reused later for the crop-shape
        // entry.
        TextView txtButton = findViewById(R.id.txtEditImagePaint);
        txtButton.setVisibility(View.GONE);

        cropButton = findViewById(R.id.txtEditImageCrop);
        cropButton.setVisibility((isCropMode ? View.VISIBLE : View.GONE));

        // Crop fills the two preview views from the current pan and zoom; member and group-icon
        // sources get rounded previews. The button then hides itself and shows done until a pan,
        // zoom, rotation or size toggle resets the preview.
        cropButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cropDestImage.setVisibility(View.VISIBLE);
                cropDestPaint.setVisibility(View.VISIBLE);

                if (isEditGroupIcon || isEditMember)
                {
                    cropDestImage.setImageDrawable(app.colorHelper.roundBitmapDefault(cropVisibleBitmap(cropImage)));
                    cropDestPaint.setImageDrawable(app.colorHelper.roundBitmapDefault(cropVisibleBitmap(cropPaintImage)));
                }
                else
                {
                    cropDestImage.setImageBitmap(cropVisibleBitmap(cropImage));
                    cropDestPaint.setImageBitmap(cropVisibleBitmap(cropPaintImage));
                }

                doneButton.setVisibility(View.VISIBLE);
                cropButton.setVisibility(View.GONE);
            }
        });

        doneButton = findViewById(R.id.txtEditImageDone);
        // Done is visible from the start only in paint mode; in crop mode it appears after a crop,
        // and the first stroke on the PaintView also shows it.
        doneButton.setVisibility((isPaintMode ? View.VISIBLE : View.GONE));
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String logTag = String.format(app.locale, "%s.txtEditImageDone.onClick: ", "LevActivityFrag_EditImage");

                // The strokes are flattened first so that paintExistingImage holds the merged
                // overlay before the bitmaps are read below.
                if (isPaintMode)
                {
                    paintCanvasLayout.setDrawingCacheEnabled(true);
                    paintView.saveImage(paintCanvasLayout);
                }

                // Each holder receives two calls, the base image with false and the overlay with
                // true. In crop mode both are cut again from the current pan and zoom rather than
                // taken from the preview views, and each matched block schedules its own finish.
                if (isEditTaskAction)
                {
                    if (isPaintMode)
                    {
                        app.storyManager.rotateBitmap(((BitmapDrawable) paintImage.getDrawable()).getBitmap(), 0, false);
                        app.storyManager.rotateBitmap(((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap(), 0, true);
                    }
                    else
                    {
                        app.storyManager.rotateBitmap(cropVisibleBitmap(cropImage), 0, false);
                        app.storyManager.rotateBitmap(cropVisibleBitmap(cropPaintImage), 0, true);
                    }

                    finishActivity();
                }

                // Same hand-off as above for the message source.
                if (isEditMessage)
                {
                    if (isPaintMode)
                    {
                        app.preferenceStore.bitmapRotate(((BitmapDrawable) paintImage.getDrawable()).getBitmap(), 0, false);
                        app.preferenceStore.bitmapRotate(((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap(), 0, true);
                    }
                    else
                    {
                        app.preferenceStore.bitmapRotate(cropVisibleBitmap(cropImage), 0, false);
                        app.preferenceStore.bitmapRotate(cropVisibleBitmap(cropPaintImage), 0, true);
                    }

                    finishActivity();
                }

                // Same hand-off for the member source; its loader supplies no paint bitmap, so in
                // crop mode the overlay crop of an empty view returns null.
                if (isEditMember)
                {
                    if (isPaintMode)
                    {
                        app.dialogManager.bitmapRotate(((BitmapDrawable) paintImage.getDrawable()).getBitmap(), 0, false);
                        app.dialogManager.bitmapRotate(((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap(), 0, true);
                    }
                    else
                    {
                        app.dialogManager.bitmapRotate(cropVisibleBitmap(cropImage), 0, false);
                        app.dialogManager.bitmapRotate(cropVisibleBitmap(cropPaintImage), 0, true);
                    }

                    finishActivity();
                }

                // Group icon and group profile both go to cacheManager, through separate methods.
                if (isEditGroupIcon)
                {
                    if (isPaintMode)
                    {
                        app.cacheManager.rotateIconImage(((BitmapDrawable) paintImage.getDrawable()).getBitmap(), 0, false);
                        app.cacheManager.rotateIconImage(((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap(), 0, true);
                    }
                    else
                    {
                        app.cacheManager.rotateIconImage(cropVisibleBitmap(cropImage), 0, false);
                        app.cacheManager.rotateIconImage(cropVisibleBitmap(cropPaintImage), 0, true);
                    }

                    finishActivity();
                }

                if (isEditGroupProfile)
                {
                    if (isPaintMode)
                    {
                        app.cacheManager.rotateProfileImage(((BitmapDrawable) paintImage.getDrawable()).getBitmap(), 0, false);
                        app.cacheManager.rotateProfileImage(((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap(), 0, true);
                    }
                    else
                    {
                        app.cacheManager.rotateProfileImage(cropVisibleBitmap(cropImage), 0, false);
                        app.cacheManager.rotateProfileImage(cropVisibleBitmap(cropPaintImage), 0, true);
                    }

                    finishActivity();
                }

                // Task-info results go to fileManager, base image first and overlay second, as for
                // the other holders.
                if (isEditTaskInfo)
                {
                    if (isPaintMode)
                    {
                        app.fileManager.rotateTaskInfoImage(((BitmapDrawable) paintImage.getDrawable()).getBitmap(), 0, false);
                        app.fileManager.rotateTaskInfoImage(((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap(), 0, true);
                    }
                    else
                    {
                        app.fileManager.rotateTaskInfoImage(cropVisibleBitmap(cropImage), 0, false);
                        app.fileManager.rotateTaskInfoImage(cropVisibleBitmap(cropPaintImage), 0, true);
                    }

                    finishActivity();
                }
            }
        });

        txtButton = findViewById(R.id.txtEditCropShape);
        // The crop-shape entry follows the crop mode flag; it gets no click handler here.
        txtButton.setVisibility((isCropMode ? View.VISIBLE : View.GONE));

        cropDestImage = findViewById(R.id.imgEditCropDestImage);
        cropDestPaint = findViewById(R.id.imgEditCropDestPaint);

        paintDestImage = findViewById(R.id.imgEditPaintDestImage);
        paintDestPaint = findViewById(R.id.imgEditPaintDestPaint);

        // All four preview views start hidden, and paintDestImage and paintDestPaint are never
        // shown in this activity.
        cropDestImage.setVisibility(View.GONE);
        cropDestPaint.setVisibility(View.GONE);

        paintDestImage.setVisibility(View.GONE);
        paintDestPaint.setVisibility(View.GONE);

        // The crop previews start with a rounded blank placeholder so they have a drawable before
        // the first crop.
        cropDestImage.setImageDrawable(app.colorHelper.decodeRoundedResourceDefault(R.drawable.blank32));
        cropDestPaint.setImageDrawable(app.colorHelper.decodeRoundedResourceDefault(R.drawable.blank32));

        // Tapping the base preview redraws both previews rounded, whatever the source, replacing
        // square previews made for other sources.
        cropDestImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cropDestImage.setImageDrawable(app.colorHelper.roundBitmapDefault(cropVisibleBitmap(cropImage)));
                cropDestPaint.setImageDrawable(app.colorHelper.roundBitmapDefault(cropVisibleBitmap(cropPaintImage)));
            }
        });

        paintCanvasLayout = findViewById(R.id.llPaintCanvas);

        clearButton = findViewById(R.id.txtPaintClear);
        saveButton = findViewById(R.id.btnPaintSave);

        try
        {
            // Holders are tried in the same order as the flags were read. Member and group-icon
            // sources provide no paint bitmap, so their overlay stays null.
            if (isEditTaskAction)
            {
                backupBitmap = app.storyManager.photoBitmap;
                paintBitmap = app.storyManager.paintBitmap;
            }
            else
            if (isEditMessage)
            {
                backupBitmap = app.preferenceStore.photoBitmap;
                paintBitmap = app.preferenceStore.paintBitmap;
            }
            else
            if (isEditMember)
            {
                backupBitmap = app.dialogManager.memberBitmap;
            }
            else
            if (isEditGroupIcon)
            {
                backupBitmap = app.cacheManager.iconBitmap;
            }
            else
            if (isEditGroupProfile)
            {
                backupBitmap = app.cacheManager.profileBitmap;
                paintBitmap = app.cacheManager.paintBitmap;
            }
            else
            if (isEditTaskInfo)
            {
                backupBitmap = app.fileManager.fromPhoto;
                paintBitmap = app.fileManager.taskImageAlt;
            }
            else
            {
                // With no holder flag set, the source falls back from a named drawable to an image
                // file and then to the Base64 strings kept on colorHelper.
                String drawableNameText = getIntent().getStringExtra("DrawableName");
                int id;
                // getIdentifier returns 0 when no drawable has that name, so the > 0 test also
                // rejects unknown names.
                if ((drawableNameText != null) && (drawableNameText.length() > 0)
                        && ((id = resources.getIdentifier(drawableNameText, "drawable", app.packageName)) > 0))
                {
                    backupBitmap = BitmapFactory.decodeResource(resources, id);
                }
                else
                {
                    String fileNameText = getIntent().getStringExtra("ImageFileName");
                    if ((fileNameText != null) && (fileNameText.length() > 0))
                    {
                        // A file is decoded with a sampling bound of 1352 pixels per side when
                        // logged in and 372 otherwise.
                        int imageWidth = (app.isLoggedIn ? 1352 : 372);
                        int imageHeight = (app.isLoggedIn ? 1352 : 372);

                        backupBitmap = app.colorHelper.decodeSampledBitmapFromFile(fileNameText, null, imageWidth, imageHeight, true);
                    }
                    else
                    {
                        String imageBase64 = app.colorHelper.imageString64;
                        if (imageBase64 == null) imageBase64 = "";
                        if (imageBase64.length() > 0)
                        {
                            int imageWidth;
                            int imageHeight;

                            if (app.isLoggedIn)
                            {
                                imageWidth = 1352;
                                imageHeight = 1352;
                            }
                            else
                            {
                                imageWidth = 372;
                                imageHeight = 372;
                            }

                            // For the photo the blank bitmap is passed as the fallback; the paint
                            // decode below passes null instead, so a failed paint string leaves no
                            // overlay.
                            Bitmap bitmap = app.colorHelper.getBitmapFromBase64(imageBase64, imageWidth, imageHeight, app.colorHelper.blankBitmap);
                            backupBitmap = bitmap;
                        }

                        String imageBase64Fallback = app.colorHelper.paintString64;
                        if (imageBase64Fallback == null) imageBase64Fallback = "";
                        if (imageBase64Fallback.length() > 0)
                        {
                            int imageWidth;
                            int imageHeight;

                            if (app.isLoggedIn)
                            {
                                imageWidth = 1352;
                                imageHeight = 1352;
                            }
                            else
                            {
                                imageWidth = 372;
                                imageHeight = 372;
                            }

                            paintBitmap = app.colorHelper.getBitmapFromBase64(imageBase64Fallback, imageWidth, imageHeight, null);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            app.logError(tag, e,null);
        }

        // The cross bitmap replaces a missing source, so the size reads below always have a bitmap
        // to read.
        if (backupBitmap == null) backupBitmap = app.colorHelper.crossBitmap;

        mainImage.setImageBitmap(backupBitmap);
        imageWidth = (float) backupBitmap.getWidth();
        imageHeight = (float) backupBitmap.getHeight();
        backupBitmap.getDensity();

        // In paint mode the overlay goes into its own view, and the canvas is built in a post to
        // the root view because paintImage has no measured size until layout has run.
        if (isPaintMode)
        {
            paintExistingImage.setImageBitmap(paintBitmap);

            rootLayout.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        float rotateWidth = (float) paintImage.getWidth();
                        float rotateHeight = (float) paintImage.getHeight();

                        // Canvas sizing: the display width times the image's height-to-width
                        // ratio, capped by paintImage's height. A 1352x1014 image on a 1080-wide
                        // screen gives ratio 0.75 and 1080x810; with a 700-high view this becomes
                        // 933x700.
                        float imageRatio = imageHeight / imageWidth;

                        float newWidth = app.displayMetrics.widthPixels;
                        float newHeight = newWidth * imageRatio;

                        if (newHeight > rotateHeight) {
                            newHeight = rotateHeight;
                            newWidth = newHeight / imageRatio;
                        }

                        paintView = new PaintView(app.editImageFragment, null);

                        if (((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap() == null) {
                            paintView.setBackgroundColor(app.colorHelper.whiteColor);
                        } else {
                            paintView.setBackgroundColor(app.colorHelper.transparentColor);
                        }

                        paintView.updateStrokeWidth((int) newWidth, (int) newHeight);
                        paintCanvasLayout.removeAllViews();
                        paintCanvasLayout.addView(paintView, (int) newWidth, (int) newHeight);
                    }
                    catch (Exception e)
                    {
                        app.logError(tag + "IsEditModePaint: ", e,null);
                    }
                }
            });

            // Clear works in two steps: while strokes exist it erases only them, and a press with
            // an empty path removes the existing overlay.
            clearButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    final String logTag = String.format("%s.btnPaintClear.onClick: ", "LevActivityFrag_EditImage");

                    if (paintView.path.isEmpty())
                    {
                        paintExistingImage.setImageBitmap(null);
                    }
                    else
                    {
                        paintView.path.reset();
                        paintView.invalidate();
                    }

                    float rotateWidth = (float)paintImage.getWidth();
                    float rotateHeight = (float)paintImage.getHeight();
                }
            });

            // Save flattens the strokes into the overlay without leaving the screen; the path is
            // not reset, so the strokes stay drawn on top.
            saveButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v) {
                    final String logTag = String.format("%s.btnPaintSave.onClick: ", "LevActivityFrag_EditImage");

                    paintCanvasLayout.setDrawingCacheEnabled(true);
                    paintView.saveImage(paintCanvasLayout);
                }
            });

            paintCanvasLayout.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
            doneButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // In crop mode the overlay sits in cropPaintImage, stacked over cropImage, and both
            // are fitted with the same scale rules.
            cropPaintImage.setImageBitmap(paintBitmap);

            paintCanvasLayout.setVisibility(View.GONE);

            clearButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);

            scaleToFit(cropImage);
            scaleToFit(cropPaintImage);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        final String logTag = String.format("%s.onResume: ", "LevActivityFrag_EditImage");

        // The shared references are taken again on every resume because onPause clears them.
        app.editImageFragment = this;
        app.activityView = rootLayout;

        // With no main activity the screen finishes at once, before any timer work.
        if (app.mainActivity == null) { finish(); return; }

        if (isBlocked) return;

        final String tag = String.format("%s.Start_tmrRefresh: ", "LevActivityFrag_EditImage");

        // An existing timer is restarted; otherwise a new one is built with a period just under
        // one minute (59980 ms).
        if (refreshTimer != null) {
            app.registrationState.lastTickMs = clock.nowMillis();
            refreshTimer.start();
        } else {
            final String watchdogTag = String.format("%s.Reset_tmrRefresh: ", "LevActivityFrag_EditImage");
            app.registrationState.lastTickMs = clock.nowMillis();
            if (refreshTimer != null) refreshTimer.stop();
            refreshTimer = null;
            refreshTimer = new RepeatingTimer(new Handler(), refreshTask, 59980);
            refreshTimer.start();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        String logTag = String.format("%s.onStart: ", "LevActivityFrag_EditImage");

        if (isBlocked) return;

        // Start always rebuilds the timer and stops any previous one first, so only one instance
        // runs.
        String watchdogTag = String.format("%s.Restart_tmrRefresh: ", "LevActivityFrag_EditImage");
        app.registrationState.lastTickMs = clock.nowMillis();
        if (refreshTimer != null) refreshTimer.stop();
        refreshTimer = null;
        refreshTimer = new RepeatingTimer(new Handler(), refreshTask, 59980);
        refreshTimer.start();
    }

    /**
     * Returns a square cut of the part of the bitmap shown under the current pan and zoom, null
     * when the view has no usable bitmap, and the uncut bitmap if cutting throws.
     */
    public Bitmap cropVisibleBitmap(ImageView imageView)
    {
        String tag = String.format(app.locale, "%s.bitmapCropFromPanZoom: ", "LevActivityFrag_EditImage");

        Bitmap imageBitmap = null, croppedBitmap = null;
        try
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            imageBitmap = bitmapDrawable.getBitmap();
            if ((imageBitmap == null) || (imageBitmap.isRecycled())) return croppedBitmap;

            float translationX = imageView.getTranslationX();
            float translationY = imageView.getTranslationY();

            int imageWidth = imageBitmap.getWidth();
            int imageHeight = imageBitmap.getHeight();

            // Calculate the crop size based on the current zoom relative to the fitted scale
            float zoomRatio = scale / minScale;
            int cropSize;
            float imageDimension;
            float viewDimension;

            if (imageHeight > imageWidth)
            {
                imageDimension = (float)imageWidth;
                cropSize = (int)(imageDimension / zoomRatio);
                viewDimension = (float)imageView.getWidth();
            }
            else
            {
                imageDimension = (float)imageHeight;
                cropSize = (int)(imageDimension / zoomRatio);
                viewDimension = (float)imageView.getHeight();
            }

            // Converts on-screen translation into bitmap pixels. In the example, 800/600 gives
            // viewPixelRatio 1.333 and translateRatio 1.5, so a translation of (-300, -150) maps
            // to left 200 and top 100.
            float viewPixelRatio = imageDimension / viewDimension;
            float translateRatio = zoomRatio / viewPixelRatio;

            // Calculate the cropping rectangle
            int left = (int) ((0 - translationX) / translateRatio);
            int top = (int) ((0 - translationY) / translateRatio);

            // Ensure the cropping rectangle stays within the bitmap bounds
            left = Math.max(left, 0);
            top = Math.max(top, 0);

            // The square is pulled back inside the bitmap when it would run past the right or
            // bottom edge. With scale at or above minScale, as onScale and scaleToFit leave it,
            // cropSize never exceeds the short side, so this cannot go negative.
            left = ((left + cropSize) > imageWidth ? (imageWidth - cropSize) : left);
            top = ((top + cropSize) > imageHeight ? (imageHeight - cropSize) : top);

            // Crop the bitmap
            croppedBitmap = Bitmap.createBitmap(imageBitmap, left, top, cropSize, cropSize);
        }
        catch (Exception e)
        {
            app.logError(tag, e,null);
            croppedBitmap = imageBitmap;
        }

        return croppedBitmap;
    }

    /**
     * Replaces the view's bitmap with a filtered copy turned by the given degrees; 90 swaps width
     * and height. A null or recycled bitmap leaves the view unchanged, and errors are only logged.
     */
    public void rotateBitmap(ImageView imageView, int degrees)
    {
        String tag = String.format(app.locale, "%s.bitmapSrcRotate: ", "LevActivityFrag_EditImage");
        try
        {
            Matrix matrix = new Matrix();

            matrix.postRotate((float)degrees);

            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bitmap = (Bitmap) bitmapDrawable.getBitmap();

            if ((bitmap != null) && (!bitmap.isRecycled()))
            {
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                imageView.setImageBitmap(rotatedBitmap);
            }
        }
        catch (Exception e)
        {
            app.logError(tag, e,null);
        }
    }

    /**
     * The fit runs in a post to the root view, so it happens after pending layout and reads real
     * view sizes.
     */
    public void scaleToFit(ImageView imageView)
    {
        final ImageView targetImageView = imageView;
        // get the image view
        rootLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                final String tag = String.format(app.locale, "%s.scaleToMIN.run: ", "LevActivityFrag_EditImage");
                try
                {
                    // get the bitmap
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) targetImageView.getDrawable();
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    if ((bitmap == null) || (bitmap.isRecycled())) return;

                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();

                    // calculate the minimum scale from the bitmap's aspect ratio
                    if (bitmapWidth >= bitmapHeight)
                    {
                        minScale = ((float)bitmapWidth) / ((float)bitmapHeight);
                        imageWidth = (float) targetImageView.getWidth();
                        imageHeight = ((float) targetImageView.getHeight()) / minScale / minScale;
                    }
                    else
                    {
                        minScale = ((float)bitmapHeight) / ((float)bitmapWidth);
                        imageWidth = ((float) targetImageView.getWidth()) / minScale / minScale;
                        imageHeight = (float) targetImageView.getHeight();
                    }

                    // Calls made for cropImage and cropPaintImage share these fields, so the later
                    // run sets the values that clampTranslation and cropVisibleBitmap use.
                    scale = minScale;

                    // The pivot is set to the top-left corner so that scaling grows the view right
                    // and down, and translations can be measured from that corner.
                    targetImageView.setPivotX(0f);
                    targetImageView.setPivotY(0f);
                    targetImageView.setScaleX(scale);
                    targetImageView.setScaleY(scale);

                    // constraint the translation to ensure the image doesn't leave empty space
                    clampTranslation(0f, 0f, targetImageView);
                }
                catch (Exception e)
                {
                    app.logError(tag, e,null);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        final String logTag = String.format("%s.onConfigurationChanged: ", "LevActivityFrag_EditImage");
        // A configuration change re-checks the required orientation and can set or clear the block
        // flag.
        isBlocked = app.setRequiredOrientation(logTag, requiredOrientation);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        String logTag = String.format("%s.onDestroy: ", "LevActivityFrag_EditImage");

        // Unregistering here pairs with the registration made at the start of onCreate.
        broadcastManager.unregisterReceiver(closeReceiver);
        app.editImageFragment = null;
        rootLayout = null;

        app.editImageFragment = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        String logTag = String.format("%s.onKeyDown: ", "LevActivityFrag_EditImage");

        // Auto-repeated back presses are ignored. After onDestroy, or when onCreate returned
        // early, rootLayout is null and the posted finish has no view to post to, so finish is
        // called directly.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            if (rootLayout == null) { finish(); return true; }
            finishActivity();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        String logTag = String.format("%s.onPause: ", "LevActivityFrag_EditImage");

        // Pause stops the timer but keeps it, so onResume can restart the same instance.
        stopRefreshTimer();

        // Shared references are cleared only while they still point here, so a newer instance that
        // already registered itself is not wiped.
        if (app.editImageFragment == this)
        {
            app.editImageFragment = null;
            app.activityView = null;
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        String logTag = String.format("%s.onStop: ", "LevActivityFrag_EditImage");

        stopRefreshTimer();
        // Dropping the timer makes onStart build a new one.
        refreshTimer = null;

        if (app.editImageFragment == this)
        {
            app.editImageFragment = null;
            app.activityView = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this activity.
        if ((scaleDetector == null) || (panDetector == null)) return true;
        scaleDetector.onTouchEvent(event);
        panDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Applies a translation to the view after limiting it. Both axes are first capped at 0 so the
     * image's top-left corner never moves right of or below the view's origin; the lower limit
     * depends on whether imageWidth is less than imageHeight.
     */
    public void clampTranslation(float x, float y, View view)
    {
        // ensure the translation values stay within allowable bounds
        float minX = 0, minY = 0, maxX = 0, maxY = 0;

        if (x > 0) x = 0f;
        if (y > 0) y = 0f;

        float scaledImageWidth = (imageWidth * scale);
        float scaledImageHeight = (imageHeight * scale);

        if (imageWidth < imageHeight) // portrait
        {
            float viewWidth = (imageWidth * minScale);
            float widthDifference = viewWidth - scaledImageWidth;

            minX = (widthDifference * minScale);
            if (x < minX) x = minX;

            maxY = imageHeight - scaledImageHeight;
            if (y < maxY) y = maxY;
        }
        else // landscape and square
        {
            // Landscape example with imageWidth 1080, imageHeight 480, minScale 1.5 and scale 3:
            // the scaled width is 3240, so x is kept at or above -2160, and y at or above (720 -
            // 1440) * 1.5 = -1080.
            maxX = imageWidth - scaledImageWidth;
            if (x < maxX) x = maxX;

            float imageScale = (imageHeight * minScale);
            minY = (imageScale - scaledImageHeight) * minScale;
            if (y < minY) y = minY;
        }

        view.setTranslationX(x);
        view.setTranslationY(y);
    }

    /**
     * finish runs from the root view's queue, after the current handler and any runnables posted
     * before it; rootLayout must be non-null when this is called.
     */
    public void finishActivity()
    {
        rootLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        });
    }

    /**
     * Records the tick time even when there is no timer, and keeps the reference so the timer can
     * be restarted.
     */
    public void stopRefreshTimer()
    {
        final String tag = String.format("%s.Stop_tmrRefresh: ", "LevActivityFrag_EditImage");

        app.registrationState.lastTickMs = clock.nowMillis();
        if (refreshTimer != null) refreshTimer.stop();
    }

    /**
     * Any component that sends app.closeActionName through the local broadcast manager closes this
     * screen directly, without the posted path.
     */
    public final BroadcastReceiver closeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String logTag = "LevActivityFrag_EditImage.onReceive: ";
            String tag = logTag + "ActivityClose: " + "tmrRefresh watchdog: ";

            try
            {
                if ((intent.getAction() != null) && (intent.getAction().equals(app.closeActionName)))
                {
                    app.logDebug(tag, "BroadcastReceiver action = broadcast_action_close", AppLogger.debugLevel, tag.hashCode());
                    LevActivityFrag_EditImage.this.finish();
                }
            }
            catch (Exception e)
            {
                app.logError(tag,e,null);
            }
        }
    };

    // Watchdog tick: stops the refresh timer once the main screen is no longer active
    public final Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            final String refreshTag = String.format("%s.tmrRefreshOnTick.run: ", "LevActivityFrag_EditImage");

            // Each tick stamps lastTickMs before the checks, so it advances even when the timer
            // then stops itself.
            app.registrationState.lastTickMs = clock.nowMillis();

            try
            {
                app.isServiceRunning(LevService_Monitor.class.getName());

                boolean isActive = false;
                if (app.mainActivity != null)
                {
                    // The screen counts as active only with a main activity and all three
                    // registration flags true, and then only while drawing or not switching.
                    if (app.registrationState.isRegistered && app.registrationState.hasConsent && app.registrationState.hasAccount
                            &&
                            (app.isDrawing || !app.isSwitching))
                    {
                        isActive = true;
                    }
                }

                if (!isActive)
                {
                    stopRefreshTimer();
                }
            }
            catch (Exception e)
            {
                app.logError(refreshTag, e,null);
            }
        }
    };

    /**
     * Freehand drawing surface: one Path collects every stroke since the last reset and is drawn
     * in one yellow, beveled, anti-aliased stroke.
     */
    public class PaintView extends View
    {
        /**
         * halfStrokeWidth pads the invalidation rectangle so the edges of a thick line are
         * redrawn.
         */
        public float strokeWidth;
        public float halfStrokeWidth;
        public float lastTouchX;
        public float lastTouchY;
        public Paint paint = new Paint();
        public Path path = new Path();
        public final RectF dirtyRect = new RectF();

        /**
         * The attrs argument is ignored. The first stroke width comes from the display metrics and
         * is replaced when the caller passes the canvas size to updateStrokeWidth.
         */
        public PaintView(Context context, AttributeSet attrs)
        {
            super(context, null);

            paint.setAntiAlias(true);
            paint.setColor(Color.YELLOW);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.BEVEL);

            DisplayMetrics metrics = app.displayMetrics;
            updateStrokeWidth(metrics.widthPixels, metrics.heightPixels);
        }

        /**
         * Flattens the drawn view onto the overlay bitmap and stores the result as both the
         * overlay image and a Base64 PNG in the overlay view's tag.
         */
        @SuppressLint("WrongThread")
        public void saveImage(View view)
        {
            String tag = String.format("%s.PaintView.save: ", "LevActivityFrag_EditImage");

            // With nothing drawn, the overlay is left as it is; when there is no overlay either,
            // the tag is set to null so readers find no encoded overlay.
            if (path.isEmpty())
            {
                if (((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap() == null)
                {
                    paintExistingImage.setTag(null);
                }
                return;
            }

            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();

            // Without an overlay a new ARGB_8888 bitmap is made at the view's size; an existing
            // overlay of a different width is resized to the view first so the drawing lines up
            // with it.
            Bitmap bitmap = ((BitmapDrawable) paintExistingImage.getDrawable()).getBitmap();
            int bitmapWidth;
            if (bitmap == null)
            {
                bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                bitmapWidth = viewWidth;
            }
            else
            {
                bitmapWidth = bitmap.getWidth();
            }

            if (viewWidth != bitmapWidth)
            {
                bitmap = app.colorHelper.getResizedBitmap(bitmap, viewWidth, viewHeight);
            }

            Canvas canvas = new Canvas(bitmap);
            ByteArrayOutputStream stream = null;
            try
            {
                stream = new ByteArrayOutputStream();

                // The view passed in is the canvas layout, so its drawing includes the PaintView
                // child with its background and path.
                view.draw(canvas);

                // restore the painted layer to the source image size
                int targetWidth = (int) imageWidth;
                if (viewWidth != targetWidth)
                {
                    bitmap = app.colorHelper.getResizedBitmap(bitmap, targetWidth, (int) imageHeight);
                }

                // PNG is lossless, so the quality value is ignored. The tag and image are updated
                // only when compression succeeds; otherwise the overlay stays as it was.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 98, stream))
                {
                    stream.flush();
                    String encodedImage = TextCodec.encodeBase64(stream.toByteArray());
                    paintExistingImage.setTag(encodedImage);
                    paintExistingImage.setImageBitmap(bitmap);
                }
            }
            catch (Exception e)
            {
                app.logError(tag, e, null);
            }
            finally
            {
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException e) {}
                }
            }
        }

        /**
         * The width is one sixty-fourth of the shorter side: a 1080x1620 canvas gives 16.875
         * pixels, and a half width of about 8.44.
         */
        public void updateStrokeWidth(int width, int height)
        {
            String tag = String.format(app.locale, "%s.setStrokeWidth: ", "LevActivityFrag_EditImage");
            try
            {
                if (width < height)
                {
                    strokeWidth = width / 64f;
                }
                else
                {
                    strokeWidth = height / 64f;
                }

                halfStrokeWidth = strokeWidth / 2f;
                paint.setStrokeWidth(strokeWidth);
            }
            catch (Exception e)
            {
                app.logError(tag, e, null);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // getAction is compared without masking, so only single-pointer down, move and up
            // codes are recognised.
            int action = event.getAction();

            // A touch-down starts a new sub-path at the finger, so earlier strokes stay
            // unconnected, and shows the done button.
            if (action == MotionEvent.ACTION_DOWN)
            {
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                path.moveTo(lastTouchX, lastTouchY);
                doneButton.setVisibility(View.VISIBLE);
                return true;
            }

            // Returning false for other actions, such as cancel, lets the event go elsewhere.
            if ((action != MotionEvent.ACTION_UP) && (action != MotionEvent.ACTION_MOVE))
            {
                return false;
            }

            float x = event.getX();
            float y = event.getY();

            // only the area touched by the stroke is redrawn
            dirtyRect.left = Math.min(lastTouchX, x);
            dirtyRect.right = Math.max(lastTouchX, x);
            dirtyRect.top = Math.min(lastTouchY, y);
            dirtyRect.bottom = Math.max(lastTouchY, y);

            int historySize = event.getHistorySize();
            // Batched samples are added to the path in order, so fast moves keep their
            // intermediate points instead of becoming one straight segment.
            for (int i = 0; i < historySize; i++)
            {
                float historicalX = event.getHistoricalX(i);
                float historicalY = event.getHistoricalY(i);

                if (historicalX < dirtyRect.left)
                {
                    dirtyRect.left = historicalX;
                }
                else if (historicalX > dirtyRect.right)
                {
                    dirtyRect.right = historicalX;
                }

                if (historicalY < dirtyRect.top)
                {
                    dirtyRect.top = historicalY;
                }
                else if (historicalY > dirtyRect.bottom)
                {
                    dirtyRect.bottom = historicalY;
                }

                path.lineTo(historicalX, historicalY);
            }

            lastTouchX = x;
            lastTouchY = y;
            path.lineTo(x, y);

            // Only the box around the new segment, grown by half the stroke width on each side, is
            // redrawn.
            invalidate((int) (dirtyRect.left - halfStrokeWidth), (int) (dirtyRect.top - halfStrokeWidth),
                    (int) (dirtyRect.right + halfStrokeWidth), (int) (dirtyRect.bottom + halfStrokeWidth));

            return true;
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            // The whole path is redrawn on each call; View draws the background before onDraw.
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Pinch zoom for crop mode only; the scale change is applied to both stacked views so they
     * stay aligned.
     */
    public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            String logTag = String.format("%s.ScaleListener.onScale: ", "LevActivityFrag_EditImage");

            if (isPaintMode) return true;

            float scaleFactor = detector.getScaleFactor();
            float prevScale = scale;
            // The scale is multiplied, then clamped. For example, 1.5 times 1.2 gives 1.8; at
            // maxScale 10 a factor of 1.2 stays at 10, prevScale equals scale, and nothing else
            // changes.
            scale *= scaleFactor;
            scale = Math.max(minScale, Math.min(scale, maxScale)); // limit the scale between minScale and maxScale
            if (prevScale != scale)
            {
                // get the focus coordinates relative to the image
                float focusX = (cropImage.getWidth() / 2f - cropImage.getTranslationX());
                float focusY = (cropImage.getHeight() / 2f - cropImage.getTranslationY());

                // update the scale of the displayImageView
                cropImage.setScaleX(scale);
                cropImage.setScaleY(scale);

                // update the scale of the displayPaintImageView
                cropPaintImage.setScaleX(scale);
                cropPaintImage.setScaleY(scale);

                // adjust the translation to keep the image centered around the focus point
                float newTranslationX = (cropImage.getTranslationX() - focusX * (scaleFactor - 1));
                float newTranslationY = (cropImage.getTranslationY() - focusY * (scaleFactor - 1));

                clampTranslation(newTranslationX, newTranslationY, cropImage);
                clampTranslation(newTranslationX, newTranslationY, cropPaintImage);

                // Any zoom change hides the hint and discards the crop preview, since it no longer
                // matches what is shown.
                pinchHint.setVisibility(View.INVISIBLE);
                doneButton.setVisibility(View.GONE);
                cropDestImage.setVisibility(View.GONE);
                cropDestPaint.setVisibility(View.GONE);
                cropButton.setVisibility((isCropMode ? View.VISIBLE : View.GONE));
            }
            return true;
        }
    }

    /**
     * One-finger panning for crop mode; both views move by the same amount.
     */
    public class PanGestureListener extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            String logTag = String.format("%s.PanGestureListener.onScroll: ", "LevActivityFrag_EditImage");

            if (isPaintMode) return true;

            // The scroll distance is the previous position minus the current one, so it is
            // subtracted to move the image with the finger.
            float newX = cropImage.getTranslationX() - distanceX;
            float newY  = cropImage.getTranslationY() - distanceY;

            clampTranslation(newX, newY, cropImage);
            clampTranslation(newX, newY, cropPaintImage);

            // The first pan hides the pan hint layout, and nothing here shows it again.
            panLayout.setVisibility(View.GONE);

            doneButton.setVisibility(View.GONE);
            cropDestImage.setVisibility(View.GONE);
            cropDestPaint.setVisibility(View.GONE);
            cropButton.setVisibility((isCropMode ? View.VISIBLE : View.GONE));

            return true;
        }
    }

}
