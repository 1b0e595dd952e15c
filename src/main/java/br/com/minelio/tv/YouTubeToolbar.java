/*
 * Assembles a dark horizontal bar: a weighted title area with the logo asset and the service name,
 * then the caller's back, reload and close buttons. Each button is restyled as a 48 dp square with
 * a rounded background that changes with its state. create sets no click listeners, so the
 * buttons' behaviour comes from the caller. The buttons must not already have a parent, or addView
 * throws.
 */
package br.com.minelio.tv;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

public final class YouTubeToolbar {
    /**
     * Converts dp to pixels, rounding to nearest: 10 dp at density 2.75 is 27.5, which gives 28.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Uses "YouTube" as the service label.
     */
    public static LinearLayout create(Activity activity, Button close, Button back, Button reload) {
        return create(activity, close, back, reload, "YouTube");
    }

    public static LinearLayout create(Activity activity, Button close, Button back, Button reload,
            String serviceName) {
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(activity, 10), dp(activity, 2), dp(activity, 10), dp(activity, 2));
        bar.setBackgroundColor(0xFF19191E);

        LinearLayout title = new LinearLayout(activity);
        title.setGravity(Gravity.CENTER_VERTICAL);
        // Spoken as one label combining brand and service, for example "MINELIO · YouTube".
        title.setContentDescription("MINELIO · " + serviceName);
        ImageView logo = new ImageView(activity);
        logo.setContentDescription("MINELIO");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A missing or unreadable asset leaves the logo blank instead of failing creation.
        try (InputStream input = activity.getAssets().open("minelio-logo.png")) {
            logo.setImageBitmap(BitmapFactory.decodeStream(input));
        } catch (Exception ignored) {}
        title.addView(logo, new LinearLayout.LayoutParams(dp(activity, 72), dp(activity, 26)));
        TextView pageTitle = new TextView(activity);
        pageTitle.setText(serviceName);
        pageTitle.setTextSize(13);
        pageTitle.setSingleLine(true);
        pageTitle.setEllipsize(TextUtils.TruncateAt.END);
        // On API 26 and later, auto-size shrinks the name from 13 to 10 sp in 1 sp steps to fit
        // the fixed 70 by 32 dp box. Older versions rely on ellipsizing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pageTitle.setAutoSizeTextTypeUniformWithConfiguration(10, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        pageTitle.setIncludeFontPadding(false);
        pageTitle.setGravity(Gravity.CENTER_VERTICAL);
        pageTitle.setTypeface(null, Typeface.BOLD);
        pageTitle.setTextColor(0xFFF5F5F5);
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
                dp(activity, 70), dp(activity, 32));
        titleLayout.leftMargin = dp(activity, 6);
        title.addView(pageTitle, titleLayout);
        // Zero width with weight 1 gives the title whatever width the three fixed 48 dp buttons
        // leave.
        bar.addView(title, new LinearLayout.LayoutParams(0, dp(activity, 48), 1));

        style(activity, back, "\u2039", "Voltar na página");
        style(activity, reload, "\u21bb", "Atualizar página");
        style(activity, close, "\u00d7", "Fechar e voltar ao MINELIO");
        // Buttons are always added in back, reload, close order, whatever the parameter order.
        for (Button button : new Button[] {back, reload, close}) {
            bar.addView(button, new LinearLayout.LayoutParams(dp(activity, 48), dp(activity, 48)));
        }
        return bar;
    }

    private static void style(Activity activity, Button button, String symbol, String description) {
        button.setText(symbol);
        button.setContentDescription(description);
        button.setTextSize(24);
        button.setTextColor(0xFFF5F5F5);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        // Clears padding and both pairs of minimum sizes (TextView and View), so the glyph is
        // centred in the 48 dp square rather than held to the default button minimums.
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setElevation(0);

        // StateListDrawable uses the first matching entry, so focused wins over pressed and the
        // empty state set is the fallback. Reordering these calls changes which look shows.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_focused},
                shape(activity, 0xFF383842, 0xFFA8B6FF));
        background.addState(new int[] {android.R.attr.state_pressed},
                shape(activity, 0xFF41414A, 0xFFDDDDED));
        background.addState(new int[0],
                shape(activity, 0xFF202026, 0xFF3C3C45));
        button.setBackground(background);
    }

    /**
     * Each state gets a 10 dp rounded rectangle with a 1 dp border in its own colours.
     */
    private static GradientDrawable shape(Activity activity, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(activity, 10));
        drawable.setStroke(dp(activity, 1), stroke);
        return drawable;
    }
}
