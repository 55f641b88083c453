/*
 * Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo:android-image-cropper,
 * served by no registry here): loads an image from a uri off the main thread and shows it; its crop
 * window covers the whole image, and getCroppedImage returns the part of the image inside it.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {

    private Bitmap bitmap;
    private boolean autoZoomEnabled;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUriAsync(Uri uri) {
        new Thread(() -> {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                Bitmap loaded = BitmapFactory.decodeStream(in);
                post(() -> {
                    bitmap = loaded;
                    setImageBitmap(loaded);
                });
            } catch (IOException | RuntimeException e) {
                Log.e("CropImageView", "can't load " + uri, e);
            }
        }).start();
    }

    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        this.autoZoomEnabled = autoZoomEnabled;
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        // the crop window covers the whole image
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
