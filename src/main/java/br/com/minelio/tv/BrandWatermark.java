/*
 * Builds a semi-transparent, non-interactive logo view from a bundled asset and pins it to the
 * bottom-right corner of a FrameLayout. The constructor sets the look and loads the image, and add
 * sizes the view and attaches it.
 */
package br.com.minelio.tv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

public class BrandWatermark extends ImageView {
    public BrandWatermark(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setAlpha(0.66f);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        setFocusable(false);
        // If the asset is missing or cannot be decoded, the exception is swallowed and the view
        // just stays empty.
        try (InputStream input = context.getAssets().open("minelio-logo.png")) {
            setImageDrawable(Drawable.createFromStream(input, "MINELIO"));
        } catch (Exception ignored) {}
    }

    public static BrandWatermark add(FrameLayout parent, Context context) {
        BrandWatermark logo = new BrandWatermark(context);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are in dp. At density 2.0 the box is 180 by 50 pixels, with 28-pixel right and
        // bottom margins.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                (int) (90f * density), (int) (25f * density), Gravity.BOTTOM | Gravity.RIGHT);
        int margin = (int) (14f * density);
        params.setMargins(0, 0, margin, margin);
        parent.addView(logo, params);
        return logo;
    }
}
