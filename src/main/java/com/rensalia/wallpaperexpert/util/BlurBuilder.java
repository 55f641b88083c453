/*
 * Blurs a bitmap with RenderScript's built-in Gaussian blur and returns the result in a mutable
 * copy, leaving the source untouched. The source feeds an input allocation, the intrinsic writes
 * into a same-typed output allocation, and that output is copied into the copy before each
 * RenderScript object is destroyed.
 */
package com.rensalia.wallpaperexpert.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurBuilder {

    @SuppressWarnings("deprecation")
    public static Bitmap fastBlur(Context context, Bitmap sourceBitmap, int radius) {
        Bitmap bitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);

        RenderScript renderScript = RenderScript.create(context);

        Allocation tmpIn = Allocation.createFromBitmap(renderScript, sourceBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation tmpOut = Allocation.createTyped(renderScript, tmpIn.getType());

        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        // ScriptIntrinsicBlur accepts radii above 0 and up to 25, and setRadius throws for other
        // values.
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(bitmap);
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        renderScript.destroy();

        return bitmap;
    }
}
