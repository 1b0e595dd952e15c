/*
 * Bridges a WebView page to native Android IPTV features. It downloads playlist text in the
 * background and streams it back into the page as JavaScript calls, and it plays a stream in a
 * full-screen dialog with a related-channel list, a quality menu, a fit toggle and automatic
 * reconnection. fetch runs one download at a time, tracked by activeRequest and connection, and
 * cancelFetch or a newer fetch makes an older worker stop at its next check. playVideo and
 * playRelated set one-shot flags and the related catalog, then call play, which builds the dialog
 * and wires its listeners around shared single-element arrays. sourceRevision is bumped on every
 * load, channel change and dismissal, so timers, threads and menus started for an older load
 * discard their results.
 */
package br.com.minelio.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native IPTV playback and playlist fetching for the web interface.
 */
public class IptvSupport {
    private final Activity activity;
    private final WebView web;
    /**
     * One-shot flags that the next play reads and then resets. nextPublished decides whether the
     * watermark is drawn, and nextLive decides whether the end of playback triggers a reconnect
     * instead of an ended message.
     */
    private boolean nextPublished = false;
    private boolean nextLive = true;
    private interface ChannelChange { void accept(String url, String name); }
    /**
     * Channel entries (objects with url, name, group and type) shown in the related list and the
     * Canais menu. It is replaced on each playVideo or playRelated call and read when play builds
     * the dialog.
     */
    private JSONArray relatedCatalog = new JSONArray();
    /**
     * Set by play to switch the open dialog to another source and cleared on dismissal, so taps on
     * related rows after that do nothing.
     */
    private ChannelChange changeChannel;
    private Dialog dialog;
    private VideoView player;
    private MediaController activeControls;
    /**
     * The channel's own address, which the quality menu probes; selectedSource may instead hold
     * the address of a chosen variant.
     */
    private String originalSource = "";
    /**
     * Incremented on each load, channel change and dismissal. Asynchronous work snapshots it and
     * drops its result if the value has moved on.
     */
    private long sourceRevision = 0;
    private Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Id of the one fetch allowed to deliver data. Workers compare their own id against it before
     * each connect, each read and each chunk.
     */
    private volatile String activeRequest;
    /**
     * The fetch connection in progress, kept so that cancelFetch on another thread can disconnect
     * it and unblock a pending read.
     */
    private volatile HttpURLConnection connection;

    public IptvSupport(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /**
     * Runs on the main thread so the flags and catalog are set before play reads them. A video
     * played this way counts as non-live and gets an empty related list.
     */
    public void playVideo(final String url, final String name, final boolean published) {
        activity.runOnUiThread(() -> {
            nextPublished = published;
            nextLive = false;
            relatedCatalog = new JSONArray();
            play(url, name);
        });
    }

    /**
     * Accepts only absolute http or https URLs of at most 4096 characters that have a host and no
     * user-info part; the scheme is compared case-sensitively. A missing scheme makes getScheme
     * return null, and the resulting exception, like any parse failure, yields false.
     */
    private boolean valid(String value) {
        try {
            Uri uri = Uri.parse(value);
            return value.length() <= 4096
                    && (uri.getScheme().equals("https") || uri.getScheme().equals("http"))
                    && uri.getHost() != null
                    && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Clearing activeRequest first makes the running worker treat itself as cancelled at its next
     * check, and disconnecting aborts a blocked connect or read. With nothing in flight, the call
     * only clears the two fields.
     */
    public void cancelFetch() {
        activeRequest = null;
        HttpURLConnection pending = connection;
        connection = null;
        if (pending != null) pending.disconnect();
    }

    /**
     * Delivers one piece of a fetch result by calling the page's nativeChunk function with the id,
     * text, done flag and error text. JSONObject.quote turns each string into an escaped, quoted
     * literal, and the window-level guard means nothing is called if the page never defined the
     * bridge object. Nothing is sent once the activity is finishing or destroyed.
     */
    private void chunk(String requestId, String data, boolean done, String error) {
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            web.evaluateJavascript("window.MinelioIPTV&&MinelioIPTV.nativeChunk("
                    + JSONObject.quote(requestId) + ","
                    + JSONObject.quote(data) + ","
                    + done + ","
                    + JSONObject.quote(error) + ")", null);
        });
    }

    /**
     * An id that is null or not 1 to 100 ASCII letters and digits is ignored with no reply at all.
     * An invalid link gets one done chunk carrying an error message.
     */
    public void fetch(final String value, final String requestId) {
        if (requestId == null || !requestId.matches("[A-Za-z0-9]{1,100}")) return;
        if (!valid(value)) {
            chunk(requestId, "", true, "Use um link HTTP ou HTTPS válido.");
            return;
        }

        // Only one fetch runs at a time: any older request is cancelled before this id becomes the
        // active one.
        cancelFetch();
        activeRequest = requestId;
        Thread thread = new Thread(() -> {
            HttpURLConnection current = null;
            try {
                URL target = new URL(value);
                // At most six requests are made: the first one plus up to five redirects. A
                // redirect on the sixth ends the loop and reaches the redirect error below.
                for (int redirects = 0; redirects < 6; redirects++) {
                    if (!requestId.equals(activeRequest)) throw new IOException("cancelled");
                    current = (HttpURLConnection) target.openConnection();
                    connection = current;
                    // Redirects are followed by hand so that each Location target is resolved
                    // against the current URL and rechecked with valid before connecting.
                    current.setInstanceFollowRedirects(false);
                    current.setConnectTimeout(15000);
                    current.setReadTimeout(30000);
                    current.setRequestProperty("Accept", "application/vnd.apple.mpegurl,audio/x-mpegurl,text/plain,*/*");
                    int status = current.getResponseCode();
                    if (status >= 300 && status < 400) {
                        String next = current.getHeaderField("Location");
                        if (next == null) throw new IOException("redirect");
                        target = new URL(target, next);
                        if (!valid(target.toString())) throw new IOException("redirect");
                        current.disconnect();
                        continue;
                    }
                    if (status < 200 || status >= 300) throw new IOException("HTTP " + status);
                    // The declared length is checked first; an unknown length of -1 passes. The
                    // byte count is checked again while reading, so a missing or understated
                    // header cannot push the body past 16 MiB.
                    if (current.getContentLength() > 16 * 1024 * 1024) throw new IOException("size");

                    String text;
                    byte[] body;
                    try (InputStream input = current.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[16384];
                        int read;
                        int total = 0;
                        while ((read = input.read(buffer)) != -1) {
                            if (!requestId.equals(activeRequest)) throw new IOException("cancelled");
                            total += read;
                            if (total > 16 * 1024 * 1024) throw new IOException("size");
                            output.write(buffer, 0, read);
                        }
                        body = output.toByteArray();
                    }
                    // The body is decoded as UTF-8 in one go after it has been fully read, so
                    // multibyte characters are never split across buffer reads.
                    text = new String(body, "UTF-8");
                    // The text is sent in 24000-character slices. A 50000-character list goes out
                    // as 24000, 24000 and 2000 characters, followed by an empty done chunk. A
                    // request cancelled at this stage stops without sending a done chunk.
                    for (int offset = 0; offset < text.length(); offset += 24000) {
                        if (!requestId.equals(activeRequest)) return;
                        chunk(requestId, text.substring(offset, Math.min(text.length(), offset + 24000)), false, "");
                    }
                    chunk(requestId, "", true, "");
                    return;
                }
                throw new IOException("redirect");
            } catch (Exception error) {
                String message = "Não foi possível carregar a lista. Confira o link, sua conexão e o acesso com o provedor.";
                if ("size".equals(error.getMessage())) message = "Lista acima de 16 MB. Divida a lista no provedor.";
                else if (error.getMessage() != null && error.getMessage().startsWith("HTTP ")) message = "O provedor respondeu " + error.getMessage() + ". Confira seu acesso.";
                // Only the still-active request reports an error, so a cancelled worker stays
                // silent.
                if (requestId.equals(activeRequest)) chunk(requestId, "", true, message);
            } finally {
                if (current != null) current.disconnect();
                // The fields are cleared only if no newer fetch has taken over, so this worker
                // never wipes another request's state.
                if (requestId.equals(activeRequest)) {
                    activeRequest = null;
                    connection = null;
                }
            }
        });
        // Marked as a daemon so that a hanging download does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The url is checked before posting, and the channel list replaces relatedCatalog on the main
     * thread. A list with more than 81 entries aborts the whole call without playing anything.
     */
    public void playRelated(final String url, final String name, final String theme, final String channelsJson) {
        if (!valid(url)) return;
        activity.runOnUiThread(() -> {
            try {
                JSONArray list = new JSONArray(channelsJson);
                if (list.length() > 81) return;
                relatedCatalog = list;
                // The source counts as live unless the first entry declares a type other than
                // Canais, and an empty list counts as live. If the JSON does not parse or the
                // first entry is not an object, the catalog is emptied and nextLive keeps its
                // current value.
                nextLive = list.length() == 0 || "Canais".equals(list.optJSONObject(0).optString("type", "Canais"));
            } catch (Exception ignored) {
                relatedCatalog = new JSONArray();
            }
            // The theme is applied before play so that the new dialog's views are built with its
            // colors.
            setTheme(theme);
            play(url, name);
        });
    }

    /**
     * Builds the portrait list shown under the video from relatedCatalog. Each row is tappable and
     * focusable and hands its url and name to changeChannel. A notice is shown instead when no row
     * gets added.
     */
    private void populateRelated(LinearLayout layout, String currentUrl) {
        TextView heading = new TextView(activity);
        heading.setText("Canais relacionados");
        heading.setTextColor(themeText);
        heading.setTextSize(17);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(dp(4), dp(8), dp(4), dp(12));
        layout.addView(heading);
        int added = 0;
        for (int i = 0; i < relatedCatalog.length(); i++) {
            JSONObject item = relatedCatalog.optJSONObject(i);
            if (item == null) continue;
            String itemUrl = item.optString("url");
            String itemName = item.optString("name", "Canal");
            String group = item.optString("group", "");
            // Non-object items, invalid urls and the playing url are skipped, so a catalog holding
            // only the current channel shows the empty notice.
            if (itemUrl.equals(currentUrl) || !valid(itemUrl)) continue;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(10), dp(12), dp(10));
            row.setBackground(buttonShape(themeSurface, Color.argb(35, 128, 128, 128)));
            LinearLayout details = new LinearLayout(activity);
            details.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(activity);
            title.setText(itemName);
            title.setTextColor(themeText);
            title.setTextSize(14);
            title.setTypeface(null, Typeface.BOLD);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            details.addView(title);
            TextView category = new TextView(activity);
            // Every occurrence of the literal text "TESTE · " is removed from the group label.
            category.setText(group.replace("TESTE · ", ""));
            category.setTextColor(themeAccent);
            category.setTextSize(11);
            category.setSingleLine(true);
            category.setEllipsize(TextUtils.TruncateAt.END);
            details.addView(category);
            row.addView(details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView icon = new TextView(activity);
            icon.setText("▶");
            icon.setTextColor(themeAccent);
            icon.setGravity(Gravity.CENTER);
            row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
            row.setMinimumHeight(dp(68));
            row.setFocusable(true);
            row.setClickable(true);
            row.setContentDescription("Assistir " + itemName);
            // changeChannel is read at tap time, not when the row is built, so rows do nothing
            // once the dialog has closed and cleared it.
            row.setOnClickListener(v -> {
                if (changeChannel != null) changeChannel.accept(itemUrl, itemName);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(8);
            layout.addView(row, params);
            added++;
        }
        if (added == 0) {
            TextView empty = new TextView(activity);
            empty.setText("Não há outros canais deste grupo na sua lista.");
            empty.setTextColor(themeText);
            empty.setTextSize(13);
            layout.addView(empty);
        }
    }

    /**
     * Views of the open player dialog. They are nulled on dismissal, which is what the null checks
     * in configurationChanged and fitVideo guard against.
     */
    private FrameLayout playerRoot;
    private LinearLayout chrome;
    private ScrollView recommendations;
    /**
     * Pending 18-second timer that reconnects if the current load never prepares; each new load
     * replaces it.
     */
    private Runnable startupTimeout;
    private boolean landscape = false;
    private String selectedSource = "";
    /**
     * fitMode 0 fits the whole picture and 1 fills the screen in landscape. sourceWidth and
     * sourceHeight hold the video size and stay 16 by 9 until the player reports one.
     */
    private int fitMode = 0;
    private int sourceWidth = 16;
    private int sourceHeight = 9;
    /**
     * Palette read whenever views are created. setTheme changes it, and only views built
     * afterwards pick up the change.
     */
    private int themeBg = 0xff0f0f0f;
    private int themeSurface = 0xff191919;
    private int themeText = 0xfff5f5f5;
    private int themeAccent = 0xffeeeeee;
    /**
     * The current delayed task that hides the chrome, kept so it can be cancelled or rescheduled.
     */
    private Runnable hideChrome;
    /**
     * Called on layout size changes and once after the dialog shows. Landscape gets immersive
     * full-screen flags and portrait clears them. On a real orientation flip, the pending hide is
     * cancelled, the chrome starts hidden in landscape or visible in portrait, and the media
     * controller is hidden. Without a flip, portrait keeps the chrome visible and landscape leaves
     * it as it is.
     */
    public void configurationChanged() {
        Dialog current = dialog;
        if (current == null || chrome == null || player == null) return;
        boolean newLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean changed = newLandscape != landscape;
        landscape = newLandscape;
        Window window = current.getWindow();
        if (window == null) return;
        window.getDecorView().setSystemUiVisibility(landscape
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                : 0);
        if (changed) {
            if (hideChrome != null) ui.removeCallbacks(hideChrome);
            chrome.setVisibility(landscape ? View.INVISIBLE : View.VISIBLE);
            if (activeControls != null) activeControls.hide();
        } else if (!landscape) {
            chrome.setVisibility(View.VISIBLE);
        }
        fitVideo();
    }

    /**
     * Shows the chrome and, in landscape only, schedules it to hide after 2200 ms, with each call
     * replacing the earlier timer. While a chrome view holds focus during D-pad navigation, the
     * task re-posts itself instead of hiding, so the controls never vanish under the user.
     */
    private void revealControls() {
        if (chrome == null) return;
        chrome.setVisibility(View.VISIBLE);
        if (hideChrome != null) ui.removeCallbacks(hideChrome);
        hideChrome = () -> {
            if (landscape && chrome != null) {
                if (chrome.hasFocus()) ui.postDelayed(hideChrome, 2200);
                else chrome.setVisibility(View.INVISIBLE);
            }
        };
        if (landscape) ui.postDelayed(hideChrome, 2200);
    }

    /**
     * Skipped until the root has been laid out with a nonzero size. PlayerGeometry.fit receives
     * the root size, the chrome height, the video size and the orientation. Its four results are
     * used as the video view's width, height, left margin and top margin.
     */
    private void fitVideo() {
        if (player == null || playerRoot == null || chrome == null
                || playerRoot.getWidth() == 0 || playerRoot.getHeight() == 0) return;
        int[] geometry = PlayerGeometry.fit(
                playerRoot.getWidth(), playerRoot.getHeight(), chrome.getMeasuredHeight(),
                sourceWidth, sourceHeight, landscape);
        FrameLayout.LayoutParams target = new FrameLayout.LayoutParams(
                geometry[0], geometry[1], Gravity.LEFT | Gravity.TOP);
        target.leftMargin = geometry[2];
        target.topMargin = geometry[3];
        // The layout params are replaced only when something differs, which avoids requesting a
        // new layout pass on every call.
        FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) player.getLayoutParams();
        if (current.width != target.width || current.height != target.height
                || current.topMargin != target.topMargin || current.leftMargin != target.leftMargin
                || current.gravity != target.gravity) player.setLayoutParams(target);
        // Fill mode scales the view about its center by the larger of the two root-to-box ratios,
        // so the video covers the root and the holder clips the excess. For a 2000x1000 root and a
        // 1500x1000 box, the scale is max(1.33, 1.0) = 1.33, giving 2000x1333 with the top and
        // bottom cut off.
        boolean fill = fitMode == 1 && landscape;
        float scale = fill
                ? Math.max(playerRoot.getWidth() / (float) geometry[0],
                        playerRoot.getHeight() / (float) geometry[1]) : 1f;
        player.setPivotX(geometry[0] / 2f);
        player.setPivotY(geometry[1] / 2f);
        player.setScaleX(scale);
        player.setScaleY(scale);
        // In portrait the related list fills the space from the bottom of the video to the bottom
        // of the root, never less than 0. In landscape it is hidden.
        if (recommendations != null) {
            recommendations.setVisibility(landscape ? View.GONE : View.VISIBLE);
            if (!landscape) {
                int top = geometry[3] + geometry[1];
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        Math.max(0, playerRoot.getHeight() - top), Gravity.TOP);
                params.topMargin = top;
                recommendations.setLayoutParams(params);
            }
        }
    }

    /**
     * Builds a fresh player dialog for one source, replacing any open one. Each dialog gets its
     * own views and state arrays, and every listener checks dialog against its own dialog, so
     * callbacks from a replaced dialog have no effect.
     */
    public void play(final String value, final String name) {
        if (!valid(value)) return;
        activity.runOnUiThread(() -> {
            // The old dialog's dismiss listener clears shared fields only while they still point
            // at its own player, so it cannot wipe the new dialog's fields.
            if (dialog != null) dialog.dismiss();
            boolean published = nextPublished; nextPublished = false;
            boolean liveSource = nextLive; nextLive = true;
            dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
            selectedSource = value;
            originalSource = value;
            // A new revision invalidates timers and threads left over from the previous source.
            sourceRevision++;
            fitMode = 0;
            sourceWidth = 16;
            sourceHeight = 9;
            landscape = false;
            final Dialog currentDialog = dialog;

            FrameLayout holder = new FrameLayout(activity);
            playerRoot = holder;
            holder.setBackgroundColor(Color.BLACK);
            holder.setClipChildren(true);
            player = new VideoView(activity);
            holder.addView(player, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            chrome = new LinearLayout(activity);
            chrome.setOrientation(LinearLayout.VERTICAL);
            chrome.setBackgroundColor(themeSurface);

            LinearLayout topbar = new LinearLayout(activity);
            topbar.setGravity(Gravity.CENTER_VERTICAL);
            topbar.setPadding(dp(10), dp(4), dp(10), dp(4));

            Button back = playerButton("‹", "Voltar aos canais");
            back.setTextSize(26);
            topbar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));

            LinearLayout identity = new LinearLayout(activity);
            identity.setOrientation(LinearLayout.HORIZONTAL);
            identity.setGravity(Gravity.CENTER_VERTICAL);
            identity.setPadding(dp(12), 0, dp(8), 0);
            identity.setContentDescription("Acme TV");
            ImageView icon = new ImageView(activity);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setAdjustViewBounds(true);
            icon.setContentDescription("Acme");
            try (InputStream stream = activity.getAssets().open("minelio-logo.png")) {
                icon.setImageBitmap(BitmapFactory.decodeStream(stream));
            } catch (Exception ignored) {}
            identity.addView(icon, new LinearLayout.LayoutParams(dp(92), dp(30)));
            TextView wordmark = new TextView(activity);
            wordmark.setText("TV 1.70");
            wordmark.setTextSize(16);
            wordmark.setTypeface(null, Typeface.BOLD);
            wordmark.setTextColor(themeText);
            wordmark.setIncludeFontPadding(false);
            wordmark.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams wordmarkParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(30));
            wordmarkParams.leftMargin = dp(8);
            identity.addView(wordmark, wordmarkParams);
            topbar.addView(identity, new LinearLayout.LayoutParams(0, dp(48), 1));

            Button channels = playerButton("Canais", "Escolher canal relacionado");
            channels.setOnClickListener(c -> {
                revealControls();
                java.util.ArrayList<String> names = new java.util.ArrayList<>();
                java.util.ArrayList<String> urls = new java.util.ArrayList<>();
                for (int i = 0; i < relatedCatalog.length(); i++) {
                    JSONObject item = relatedCatalog.optJSONObject(i);
                    if (item == null || !valid(item.optString("url"))) continue;
                    names.add(item.optString("name", "Canal"));
                    urls.add(item.optString("url"));
                }
                if (names.isEmpty()) {
                    Toast.makeText(activity, "Não há outros canais neste grupo", Toast.LENGTH_SHORT).show();
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle("Canais do mesmo grupo")
                        .setItems(names.toArray(new String[0]), (d, index) -> {
                            if (changeChannel != null) changeChannel.accept(urls.get(index), names.get(index));
                        })
                        .show();
            });
            topbar.addView(channels, new LinearLayout.LayoutParams(dp(92), dp(48)));

            Button retry = playerButton("↻", "Reconectar transmissão");
            topbar.addView(retry, new LinearLayout.LayoutParams(dp(48), dp(48)));
            chrome.addView(topbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

            TextView title = new TextView(activity);
            // Titles are cut to 180 characters, and a null name shows IPTV.
            title.setText(name == null ? "IPTV" : name.substring(0, Math.min(180, name.length())));
            title.setTextColor(themeText);
            title.setTextSize(13);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(dp(16), 0, dp(16), 0);
            chrome.addView(title);

            LinearLayout controlRow = new LinearLayout(activity);
            controlRow.setPadding(dp(10), 0, dp(10), dp(4));
            Button quality = playerButton("Qualidade · Auto", "Selecionar qualidade até 1080p");
            Button fit = playerButton("Ajustar", "Ajustar ou preencher a imagem");
            controlRow.addView(quality, new LinearLayout.LayoutParams(0, dp(48), 1));
            LinearLayout.LayoutParams fitParams = new LinearLayout.LayoutParams(dp(110), dp(48));
            fitParams.leftMargin = dp(8);
            controlRow.addView(fit, fitParams);
            chrome.addView(controlRow);

            TextView status = new TextView(activity);
            status.setTextColor(themeAccent);
            status.setTextSize(11);
            status.setMaxLines(1);
            status.setEllipsize(TextUtils.TruncateAt.END);
            status.setPadding(dp(16), 0, dp(16), dp(6));
            status.setText("Conectando à fonte…");
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            chrome.addView(status);
            // The watermark is added only for content flagged through playVideo. It is added
            // before the chrome, so the controls draw above it.
            if (published) BrandWatermark.add(holder, activity);
            holder.addView(chrome, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

            recommendations = new ScrollView(activity);
            recommendations.setFillViewport(true);
            recommendations.setBackgroundColor(themeBg);
            LinearLayout related = new LinearLayout(activity);
            related.setOrientation(LinearLayout.VERTICAL);
            related.setPadding(dp(12), dp(8), dp(12), dp(16));
            populateRelated(related, value);
            recommendations.addView(related, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            // The list starts at height 0 until fitVideo gives it the space below the video.
            holder.addView(recommendations, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));

            MediaController controls = new MediaController(activity);
            activeControls = controls;
            controls.setAnchorView(player);
            player.setMediaController(controls);
            player.setFocusable(true);
            player.setFocusableInTouchMode(true);

            // Mutable state shared by the listeners below, held in single-element arrays because
            // lambdas can only capture effectively final variables.
            final MediaPlayer[] playingNow = {null};
            final int[] tries = {0};
            final boolean[] connecting = {false};
            final boolean[] mediaAlive = {true};
            final boolean[] economy = {false};
            final boolean[] buffering = {false};
            final long[] progressAt = {SystemClock.elapsedRealtime()};
            final int[] measuredPosition = {-1};
            final Runnable[] connect = {null};
            final Runnable[] reconnect = {null};
            final Runnable[] watchdog = {null};
            final boolean[] qualityAutomatic = {true};

            final VideoView videoView = player;
            // Starts a load of selectedSource. It resets progress tracking and arms the 18-second
            // startup timeout, which calls reconnect if the player has not prepared by then. A
            // worker thread passes the address through LightStreamSource.resolve in economy mode,
            // and the URI is set on the main thread only if this dialog and revision are still
            // current.
            connect[0] = () -> {
                if (dialog != currentDialog || !mediaAlive[0]) return;
                connecting[0] = false;
                playingNow[0] = null;
                buffering[0] = true;
                progressAt[0] = SystemClock.elapsedRealtime();
                measuredPosition[0] = -1;
                if (startupTimeout != null) ui.removeCallbacks(startupTimeout);
                final long revision = sourceRevision;
                final String target = selectedSource;
                final boolean smallestStreams = economy[0];
                status.setText(qualityAutomatic[0] ? "Conectando · qualidade automática" : economy[0] ? "Conectando · economia de dados" : "Conectando · qualidade selecionada");
                videoView.pause();
                startupTimeout = () -> {
                    if (dialog == currentDialog && sourceRevision == revision && playingNow[0] == null) reconnect[0].run();
                };
                ui.postDelayed(startupTimeout, 18000);
                Thread parser = new Thread(() -> {
                    String playable = smallestStreams ? LightStreamSource.resolve(target) : target;
                    activity.runOnUiThread(() -> {
                        if (mediaAlive[0] && dialog == currentDialog && sourceRevision == revision) videoView.setVideoURI(Uri.parse(playable));
                    });
                });
                parser.setDaemon(true);
                parser.start();
            };
            // Schedules one retry. PlaybackPolicy.retryDelay maps the attempt count to a delay,
            // and a negative delay means giving up: playback pauses and the status asks the user
            // to reconnect by hand. The connecting flag stops the error, completion, timeout and
            // watchdog paths from stacking retries until connect clears it.
            reconnect[0] = () -> {
                if (!mediaAlive[0] || dialog != currentDialog || connecting[0]) return;
                int delay = PlaybackPolicy.retryDelay(tries[0]);
                if (delay < 0) {
                    buffering[0] = false;
                    if (startupTimeout != null) ui.removeCallbacks(startupTimeout);
                    videoView.pause();
                    status.setText("Fonte instável após 3 tentativas. Use Reconectar ou outro canal.");
                    revealControls();
                    return;
                }
                connecting[0] = true;
                tries[0]++;
                final long revision = sourceRevision;
                status.setText("Reconectando à transmissão · " + tries[0] + "/3");
                ui.postDelayed(() -> {
                    if (mediaAlive[0] && dialog == currentDialog && sourceRevision == revision) connect[0].run();
                }, delay);
            };
            // On prepare, the startup timeout is cancelled, the player is recorded and the retry
            // count restarts, so a later drop gets its three tries again. The video size then
            // feeds fitVideo and the quality label, and playback starts.
            videoView.setOnPreparedListener(mediaPlayer -> {
                if (!mediaAlive[0] || dialog != currentDialog) return;
                if (startupTimeout != null) ui.removeCallbacks(startupTimeout);
                playingNow[0] = mediaPlayer;
                tries[0] = 0;
                // Clears the buffering flag now that a player exists.
                buffering[0] = false;
                progressAt[0] = SystemClock.elapsedRealtime();
                if (mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0) {
                    sourceWidth = mediaPlayer.getVideoWidth();
                    sourceHeight = mediaPlayer.getVideoHeight();
                }
                // Each later size report updates the automatic quality label and refits the view,
                // but only while this video view is still the active player.
                mediaPlayer.setOnVideoSizeChangedListener((m, width, height) -> {
                    if (player == videoView && width > 0 && height > 0) {
                        sourceWidth = width;
                        sourceHeight = height;
                        if (qualityAutomatic[0]) quality.setText("Auto · " + height + "p");
                        fitVideo();
                    }
                });
                status.setText("Reproduzindo · " + (qualityAutomatic[0] ? "automático" : economy[0] ? "economia de dados" : "qualidade selecionada"));
                quality.setText(qualityAutomatic[0] ? "Auto · " + mediaPlayer.getVideoHeight() + "p" : economy[0] ? "Economia" : mediaPlayer.getVideoHeight() + "p");
                videoView.start();
                fitVideo();
                if (!landscape) revealControls();
            });
            // Buffering start sets the buffering flag and buffering end clears it, and each restarts
            // the stall clock. Returning false leaves the default handling in place.
            videoView.setOnInfoListener((m, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    buffering[0] = true;
                    progressAt[0] = SystemClock.elapsedRealtime();
                    status.setText("Aguardando dados da transmissão…");
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    buffering[0] = false;
                    progressAt[0] = SystemClock.elapsedRealtime();
                    status.setText("Reproduzindo");
                }
                return false;
            });
            // Every player error hands off to the retry path. Returning true marks the error as
            // handled, so VideoView neither shows its own error dialog nor calls the completion
            // listener.
            videoView.setOnErrorListener((m, what, extra) -> {
                status.setText("Falha da fonte (" + what + "/" + extra + ")");
                reconnect[0].run();
                return true;
            });
            videoView.setOnCompletionListener(m -> {
                if (published || !liveSource) status.setText("Reprodução encerrada");
                else reconnect[0].run();
            });
            // Reconnects when playback position stops advancing for too long.
            watchdog[0] = () -> {
                if (!mediaAlive[0] || dialog != currentDialog) return;
                try {
                    // Position is sampled every 3 s while the video plays, or while a load waits
                    // to prepare. If it has stayed the same for over 18 s and no retry is pending,
                    // a reconnect starts. Player exceptions are ignored, and the check keeps
                    // re-posting itself until the dialog closes.
                    if (videoView.isPlaying() || buffering[0] && playingNow[0] == null) {
                        int position = videoView.getCurrentPosition();
                        if (position != measuredPosition[0]) {
                            measuredPosition[0] = position;
                            progressAt[0] = SystemClock.elapsedRealtime();
                        } else if (SystemClock.elapsedRealtime() - progressAt[0] > 18000 && !connecting[0]) {
                            reconnect[0].run();
                        }
                    }
                } catch (Exception ignored) {}
                ui.postDelayed(watchdog[0], 3000);
            };
            ui.postDelayed(watchdog[0], 3000);

            // Used for manual reloads and channel changes: a new revision voids older callbacks,
            // the retry count restarts at zero and connect runs at once.
            Runnable apply = () -> {
                sourceRevision++;
                tries[0] = 0;
                connecting[0] = false;
                connect[0].run();
            };
            // Ignores calls from a replaced dialog, invalid addresses and the channel already
            // playing. Otherwise it resets quality to automatic, updates the title and reloads.
            changeChannel = (nextValue, nextName) -> {
                if (dialog != currentDialog || !valid(nextValue) || nextValue.equals(originalSource)) return;
                originalSource = nextValue;
                selectedSource = nextValue;
                economy[0] = false;
                qualityAutomatic[0] = true;
                title.setText(nextName);
                quality.setText("Qualidade · Auto");
                quality.setEnabled(true);
                if (activeControls != null) activeControls.hide();
                apply.run();
            };
            retry.setOnClickListener(c -> apply.run());
            back.setOnClickListener(c -> currentDialog.dismiss());
            fit.setOnClickListener(c -> {
                // Toggles between 0 and 1. The refit is posted so it runs after any pending
                // layout.
                fitMode = 1 - fitMode;
                fit.setText(fitMode == 0 ? "Ajustar" : "Preencher");
                holder.post(this::fitVideo);
                revealControls();
            });
            // Probes the channel's original address on a worker thread with 8-second timeouts, up
            // to six requests and a 512 KiB body cap. If the body starts with #EXTM3U,
            // HlsQualityCatalog parses its variants. Any failure leaves the list empty, which only
            // narrows the menu.
            quality.setOnClickListener(c -> {
                String source = originalSource;
                long revision = sourceRevision;
                revealControls(); quality.setEnabled(false); status.setText("Consultando qualidades da fonte…");
                new Thread(() -> {
                    java.util.List<HlsQualityCatalog.Variant> variants = new java.util.ArrayList<>();
                    boolean hls = false;
                    HttpURLConnection qualityConnection = null;
                    try {
                        URL target = new URL(source);
                        for (int redirects = 0; redirects < 6; redirects++) {
                            if (!valid(target.toString())) throw new IOException();
                            qualityConnection = (HttpURLConnection) target.openConnection();
                            qualityConnection.setInstanceFollowRedirects(false);
                            qualityConnection.setConnectTimeout(8000);
                            qualityConnection.setReadTimeout(8000);
                            int response = qualityConnection.getResponseCode();
                            if (response >= 300 && response < 400) {
                                target = new URL(target, qualityConnection.getHeaderField("Location"));
                                qualityConnection.disconnect();
                                continue;
                            }
                            if (response != 200) throw new IOException();
                            try (InputStream input = qualityConnection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                                byte[] buffer = new byte[4096]; int total = 0, read;
                                while ((read = input.read(buffer)) != -1) { total += read; if (total > 512 * 1024) throw new IOException(); output.write(buffer, 0, read); }
                                String text = new String(output.toByteArray(), "UTF-8");
                                if (text.trim().startsWith("#EXTM3U")) { variants = HlsQualityCatalog.parse(text, target.toString()); hls = true; }
                            }
                            break;
                        }
                    } catch (Exception ignored) {
                    } finally {
                        if (qualityConnection != null) qualityConnection.disconnect();
                    }
                    final java.util.List<HlsQualityCatalog.Variant> found = variants;
                    final boolean playlist = hls;
                    activity.runOnUiThread(() -> {
                        // The result is dropped if the dialog or the source changed while probing;
                        // a changed source still gets its quality button back.
                        if (dialog != currentDialog) return;
                        quality.setEnabled(true);
                        if (sourceRevision != revision) return;
                        status.setText("Qualidade disponível conforme a transmissão.");
                        java.util.ArrayList<String> labels = new java.util.ArrayList<>();
                        labels.add("Automático · melhor qualidade para a conexão");
                        AlertDialog.Builder optionsDialog;
                        // Without variants, the menu offers automatic or original. Both reload the
                        // original address and differ only in the automatic flag that drives the
                        // labels.
                        if (found.isEmpty()) {
                            String original = "Resolução original";
                            try { if (playingNow[0] != null && playingNow[0].getVideoHeight() > 0) original = playingNow[0].getVideoHeight() + "p · original"; } catch (Exception ignored) {}
                            labels.add(original + " (resolução detectada)"); optionsDialog = new AlertDialog.Builder(activity)
                                    .setTitle("Qualidade da transmissão")
                                    .setItems(labels.toArray(new String[0]), (selected, which) -> {
                                        if (dialog != currentDialog || sourceRevision != revision) return;
                                        qualityAutomatic[0] = which == 0; economy[0] = false; selectedSource = source;
                                        quality.setText(which == 0 ? "Qualidade · Auto" : "Original"); apply.run();
                                    })
                                    .setNeutralButton("Sobre a fonte", (selected, which) -> new AlertDialog.Builder(activity)
                                            .setMessage(playlist ? "A fonte não informou outras resoluções identificáveis. O automático mantém a lista original. Outras resoluções dependem do provedor." : "Não foi possível consultar resoluções alternativas. O automático mantém o endereço original da transmissão.")
                                            .setPositiveButton("OK", null).show());
                        } else {
                            // Menu indices are 0 automatic, 1 economy on the original address, 2
                            // the first variant (labelled as the maximum), and 3 onward the
                            // variant at which minus 3. With variants of 1080, 720 and 480 lines,
                            // the menu reads Auto, Economia, Máxima 1080p, 1080p Full HD, 720p,
                            // 480p, and picking index 4 loads the 720p url.
                            labels.add("Economia · preferir até 720p");
                            labels.add("Máxima disponível · " + found.get(0).height + "p");
                            for (HlsQualityCatalog.Variant alternative : found) labels.add(alternative.height + "p" + (alternative.height == 1080 ? " · Full HD" : alternative.height == 2160 ? " · 4K" : ""));
                            optionsDialog = new AlertDialog.Builder(activity)
                                .setTitle("Qualidade da transmissão")
                                .setItems(labels.toArray(new String[0]), (selected, which) -> {
                                    if (dialog != currentDialog || sourceRevision != revision) return;
                                    qualityAutomatic[0] = which == 0; economy[0] = which == 1;
                                    selectedSource = which > 1 ? (which == 2 ? found.get(0) : found.get(which - 3)).url : source;
                                    quality.setText(which == 0 ? "Qualidade · Auto" : which == 1 ? "Economia" : which == 2 ? "Máxima" : found.get(which - 3).height + "p");
                                    apply.run(); revealControls();
                                });
                        }
                        optionsDialog.show();
                    });
                }).start();
            });
            // Returning false lets the media controller still receive the touch.
            videoView.setOnTouchListener((touchTarget, touch) -> { if (touch.getAction() == MotionEvent.ACTION_UP) revealControls(); return false; });
            // The arguments are the new bounds followed by the old ones, so configurationChanged
            // runs only when the width or height actually changed.
            holder.addOnLayoutChangeListener((v, a, b, c, d, e, f, g, h) -> {
                if (c - a != g - e || d - b != h - f) configurationChanged();
            });
            currentDialog.setContentView(holder);
            currentDialog.setOnKeyListener((keyDialog, code, event) -> {
                boolean centerKey = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                        || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
                boolean directional = code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_RIGHT;
                // While the chrome is hidden, D-pad and enter keys only reveal it and focus the
                // quality button. Both key down and key up are consumed, so the press does not
                // also act on a focused view.
                if ((centerKey || directional) && chrome != null && chrome.getVisibility() != View.VISIBLE) { if (event.getAction() == KeyEvent.ACTION_DOWN) { revealControls(); quality.requestFocus(); } return true; }
                // The pause key, or play/pause while the video is playing, pauses playback; any
                // other media key starts it.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PAUSE))
                { if (code == KeyEvent.KEYCODE_MEDIA_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && videoView.isPlaying()) videoView.pause(); else videoView.start(); return true; }
                return false;
            });
            // Stops the watchdog, the timers and playback. Shared fields are cleared and the
            // revision bumped only if they still belong to this dialog, so a dismissal that
            // follows a newer play leaves the new player intact.
            currentDialog.setOnDismissListener(c -> {
                mediaAlive[0] = false; ui.removeCallbacks(watchdog[0]); if (startupTimeout != null) ui.removeCallbacks(startupTimeout); if (hideChrome != null) ui.removeCallbacks(hideChrome);
                videoView.stopPlayback(); if (player == videoView) { player = null; chrome = null; playerRoot = null; activeControls = null; recommendations = null; changeChannel = null; sourceRevision++; }
                if (dialog == currentDialog) dialog = null;
            });
            // The window flags and full-size layout are applied after show. configurationChanged
            // is posted to run once the chrome has been measured, and apply starts the first load.
            currentDialog.show(); currentDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            currentDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT); videoView.requestFocus(); chrome.post(() -> configurationChanged()); apply.run();
        });
    }

    /**
     * Selects the light, purple or dark palette; any other mode, including null, falls back to
     * dark.
     */
    public void setTheme(String mode) {
        if ("white".equals(mode) || "light".equals(mode)) {
            themeBg = 0xfff8f9fc; themeSurface = 0xffffffff; themeText = 0xff171721; themeAccent = 0xff7755cc;
        } else if ("purple".equals(mode)) {
            themeBg = 0xff0c0c10; themeSurface = 0xff191622; themeText = 0xfff5f2ff; themeAccent = 0xffa382f2;
        } else {
            themeBg = 0xff0f0f0f; themeSurface = 0xff191919; themeText = 0xfff5f5f5; themeAccent = 0xffeeeeee;
        }
    }

    /**
     * Converts density-independent pixels to pixels with rounding: 12 dp at density 2.75 gives 33
     * px.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private GradientDrawable buttonShape(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(12));
        shape.setStroke(dp(1), stroke);
        return shape;
    }

    /**
     * Builds the player's flat buttons with size minimums removed, so the given layout sizes
     * apply. The state list is matched in order, so pressed wins over focused. Pressed shows a
     * translucent accent fill with an accent border, focused shows an accent border for D-pad
     * users, and the default shows a faint border in the text color.
     */
    private Button playerButton(String label, String description) {
        Button button = new Button(activity);
        button.setText(label);
        button.setContentDescription(description);
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(themeText);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setElevation(0);
        StateListDrawable states = new StateListDrawable();
        int fill = Color.argb(55, Color.red(themeAccent), Color.green(themeAccent), Color.blue(themeAccent));
        states.addState(new int[]{android.R.attr.state_pressed}, buttonShape(fill, themeAccent));
        states.addState(new int[]{android.R.attr.state_focused}, buttonShape(themeSurface, themeAccent));
        states.addState(new int[]{}, buttonShape(themeSurface, Color.argb(45, Color.red(themeText), Color.green(themeText), Color.blue(themeText))));
        button.setBackground(states);
        return button;
    }

    public void pause() { if (player != null) player.pause(); }
    /**
     * Cancels any playlist fetch and dismisses the dialog, whose dismiss listener does the rest of
     * the cleanup.
     */
    public void destroy() { cancelFetch(); if (dialog != null) dialog.dismiss(); if (player != null) player.stopPlayback(); player = null; }
}
