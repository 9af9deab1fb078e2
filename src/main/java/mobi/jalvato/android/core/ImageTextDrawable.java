/*
 * Stands in for an image inside a TextView's text and loads the bitmap itself. The constructor
 * gives it a thin box of content width and posts the download. onBitmap sizes the box to the
 * image, scaled down to fit the content width. It then sets the text again so the view lays out
 * with the new size. draw centres images narrower than the box.
 */
package mobi.jalvato.android.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import mobi.jalvato.android.cache.BitmapCallback;

public class ImageTextDrawable extends Drawable implements BitmapCallback {

    private final TextView textView;
    private final Paint paint = new Paint();
    private final Rect bounds = new Rect();
    private Bitmap image = null;
    private int imageWidth = 0;

    public ImageTextDrawable(TextView v, String url) {
        textView = v;
        final int w = UCell.getContentWidth();
        // The 4-pixel height is a placeholder until the bitmap arrives.
        setBounds(0, 0, w, 4);
        AppCore.peekInstance().postTask(0, 0, url, 0, 0, 0, this);
    }

    @Override
    public void onBitmap(int key, int arg, Bitmap b) {
        if (b != null) {
            image = b;
            final int iw = image.getWidth();
            imageWidth = iw;
            final int w = UCell.getContentWidth();
            final int ih = image.getHeight();
            int h = ih;
            if (iw > w) {
                // Only wider images are scaled: an 800×600 image with content width 400 gets
                // height 300. Narrower images keep their own height.
                h = ih * w / iw;
            }
            setBounds(0, 0, w, h);
            // Setting the same text again makes the TextView measure its spans anew and pick up
            // the new bounds.
            textView.setText(textView.getText(), TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (image != null) {
            copyBounds(bounds);
            final int w = bounds.right - bounds.left;
            // With box width 400 and image width 301, m is 99: left moves in 49, right moves in
            // 50, leaving exactly 301 pixels.
            if (w > imageWidth) {
                final int m = w - imageWidth;
                bounds.left += (m>>1);
                bounds.right -= (m&1)+(m>>1);
            }
            canvas.drawBitmap(image, null, bounds, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
