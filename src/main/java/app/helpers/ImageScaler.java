/*
 * Runnable that zooms an image view to three times a minimum scale taken from its bitmap's aspect
 * ratio and records the results on the edit-image fragment. It sets the fragment's minScale,
 * imageWidth, imageHeight and scale, applies the scale to the view and hands a shifted translation
 * to the fragment's clampTranslation. View sizes are read when it runs, so a view with zero size
 * gives zero image sizes. Any exception is logged.
 */
package app.helpers;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.torrenia.mobility.levmobility.LevActivityFrag_EditImage;

public class ImageScaler implements Runnable {
  public final LevActivityFrag_EditImage activity;
  public final ImageView imageView;

  public ImageScaler(LevActivityFrag_EditImage activity, ImageView imageview){
    this.activity = activity;
    this.imageView = imageview;
  }

  @Override
  public void run(){
    String tag = String.format(activity.app.locale, "%s.scaleToMINx3.run: ", "LevActivityFrag_EditImage");
    try {
      // A drawable that is not a BitmapDrawable, or a null drawable, throws here, and the catch
      // logs it.
      Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
      if (bitmap == null || bitmap.isRecycled()) {
        return;
      }

      // the minimum scale is the ratio of the longer side to the shorter one
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      // A 400x200 bitmap gives minScale 2.0, and so does 200x400. A zero side makes the division
      // yield infinity.
      if (width >= height) activity.minScale = (float) width / height;
      else activity.minScale = (float) height / width;

      if (width >= height) {
        activity.imageWidth = imageView.getWidth();
        // A landscape bitmap keeps the full view width and divides the height by minScale twice. A
        // 1000x800 view with minScale 2.0 gives 1000 by 200.
        activity.imageHeight = (imageView.getHeight() / activity.minScale) / activity.minScale;
      } else {
        activity.imageWidth = (imageView.getWidth() / activity.minScale) / activity.minScale;
        activity.imageHeight = imageView.getHeight();
      }
      // With minScale 2.0 the view is scaled to 6.0 on both axes.
      activity.scale = activity.minScale * 3;
      float centerX = (imageView.getWidth() / 2.0F) - imageView.getTranslationX();
      float centerY = (imageView.getHeight() / 2.0F) - imageView.getTranslationY();
      imageView.setScaleX(activity.scale);
      imageView.setScaleY(activity.scale);
      // This works out to three times the translation minus the view size. With translation 0 and
      // width 1000, newX is -1000. clampTranslation then sets the final position.
      float newX = ((imageView.getTranslationX()) - (centerX * 2));
      float newY = (imageView.getTranslationY()) - (centerY * 2);
      activity.clampTranslation(newX, newY, imageView);
    } catch(Exception e){
      activity.app.logError(tag, e, null);
    }
  }
}
