/*
 * MainActivity's jobs, each started as the app starts them: the activity under Robolectric's
 * controller, with the page's side played through the bridge, the WebView's clients and keys.
 */
package br.com.minelio.tv;

import static br.com.minelio.tv.AppLauncher.request;
import static br.com.minelio.tv.AppLauncher.webOf;
import static br.com.minelio.tv.Screens.all;
import static br.com.minelio.tv.Screens.await;
import static br.com.minelio.tv.Screens.first;
import static br.com.minelio.tv.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test drives a fresh activity through its controller and reaches the page side through the
 * bridge and the WebView's clients. The RecordingWebView shadow records keys, scripts and focus
 * requests sent to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    private static final String PLAYER_LINK = "nexistv://player?url=http%3A%2F%2F127.0.0.1%2Flive.m3u8&title=Canal%20Um";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private MainActivity.PageBridge bridge;
    private ShadowActivity shadow;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = webOf(activity);
        bridge = (MainActivity.PageBridge) shadowOf(web).getJavascriptInterface("MinelioAndroid");
        shadow = shadowOf(activity);
    }

    /**
     * Asks the activity's client for a response, as the WebView does. A null return leaves the
     * WebView to fetch the URL itself.
     */
    private WebResourceResponse serve(String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
    }

    /**
     * True means the activity handled the link itself; false lets the WebView load it.
     */
    private boolean navigate(String url) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url));
    }

    /** Answers the script that the activity evaluated last, as the page would. */
    private void answer(String value) {
        // The callback gets the value in the WebView's JSON form, so a string answer comes wrapped
        // in quotes, as in "\"exit\"".
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream input = activity.getAssets().open(name)) {
            return input.readAllBytes();
        }
    }

    private static KeyEvent down(int code) { return new KeyEvent(KeyEvent.ACTION_DOWN, code); }

    @Test
    public void startsOnThePageServedFromTheAssets() throws Exception {
        // The start page is loaded from the app's own origin, with a build query.
        assertEquals("https://app.minelio.local/index.html?build=172", shadowOf(web).getLastLoadedUrl());
        assertNotNull(bridge);
        WebResourceResponse page = serve(shadowOf(web).getLastLoadedUrl());
        assertEquals("text/html", page.getMimeType());
        // The page is served byte for byte from assets/index.html.
        assertArrayEquals(asset("index.html"), page.getData().readAllBytes());
        WebResourceResponse logo = serve("https://app.minelio.local/minelio-logo.png");
        assertEquals("image/png", logo.getMimeType());
        assertEquals("no-store, max-age=0", logo.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(asset("minelio-logo.png"), logo.getData().readAllBytes());
        // The root path is served as the HTML page.
        assertEquals("text/html", serve("https://app.minelio.local/").getMimeType());
        assertEquals(404, serve("https://app.minelio.local/missing.js").getStatusCode());
        // A path that climbs out with ".." gets an empty body, not the file.
        assertEquals(0, serve("https://app.minelio.local/a/../minelio-logo.png").getData().readAllBytes().length);
        // Another host gets null, so the WebView loads it on its own.
        assertNull(serve("https://example.com/minelio-logo.png"));
    }

    @Test
    public void pageLinksOpenThePlayerMailAndBrowserOrStayInside() {
        // The player link is handled in the app and opens the player with its title. Without
        // published=1 there is no watermark; with it there is one.
        assertTrue(navigate(PLAYER_LINK));
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        assertNotNull(text(player.getWindow().getDecorView(), "Canal Um"));
        assertEquals(0, all(player.getWindow().getDecorView(), BrandWatermark.class).size());
        assertTrue(navigate(PLAYER_LINK + "&published=1"));
        player = ShadowDialog.getLatestDialog();
        assertEquals(1, all(player.getWindow().getDecorView(), BrandWatermark.class).size());

        assertTrue(navigate("mailto:contato@minelio.local"));
        // A mailto link becomes an ACTION_SENDTO intent, and an outside https link becomes
        // ACTION_VIEW with the same URL.
        assertEquals(Intent.ACTION_SENDTO, shadow.getNextStartedActivity().getAction());
        assertTrue(navigate("https://example.com/noticia"));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/noticia", view.getDataString());
        // A page on the app's own origin loads inside the WebView.
        assertFalse(navigate("https://app.minelio.local/outra.html"));

        // Once the WebView shows another site, the player link is still taken (true) but opens no
        // dialog.
        web.loadUrl("https://example.com/");
        int shown = ShadowDialog.getShownDialogs().size();
        assertTrue(navigate(PLAYER_LINK));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pageVideoFullscreenShowsTheViewAndBackClosesIt() {
        int[] hidden = {0};
        View video = new View(activity);
        FrameLayout root = (FrameLayout) web.getParent();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onShowCustomView(video, () -> hidden[0]++);
        // The custom view replaces the hidden WebView in the same root. The first back press
        // removes it and shows the page again.
        assertEquals(View.GONE, web.getVisibility());
        assertSame(root, video.getParent());
        assertEquals(0, all(root, BrandWatermark.class).size());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertNull(video.getParent());
        activity.onBackPressed();
        // Over both back presses, the page's hide callback ran exactly once.
        assertEquals(1, hidden[0]);

        // After the page marks its video as published, fullscreen adds a watermark, and closing it
        // removes the watermark again.
        bridge.setPublishedVideo(true);
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertEquals(1, all(root, BrandWatermark.class).size());
        activity.onBackPressed();
        assertEquals(0, all(root, BrandWatermark.class).size());
        assertEquals(2, hidden[0]);
    }

    private static WebChromeClient.FileChooserParams accepting(String... types) {
        // Only the accepted types vary; the other members return neutral values.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserPicksTheTypeAndHandsThePickToThePage() {
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = answers::add;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        String[][] accepted = {{".m3u8", "audio/x-mpegurl"}, {"image/png"}, {"video/mp4"}};
        String[] expected = {"*/*", "image/*", "video/*"};
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < accepted.length; i++) {
            chrome.onShowFileChooser(web, page, accepting(accepted[i]));
            started = shadow.getNextStartedActivityForResult();
            assertEquals(40, started.requestCode);
            assertEquals(expected[i], started.intent.getType());
        }
        // Each new request answered the one still waiting with null.
        assertEquals(2, answers.size());
        assertNull(answers.get(0));

        Uri picked = Uri.parse("content://documents/lista.m3u");
        // The result goes to the last request, the third. Its callback receives the picked URI as
        // a one-element array at answers index 2.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(2));
        chrome.onShowFileChooser(web, page, accepting("video/*"));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled picker answers null: three answers before, four after.
        assertEquals(4, answers.size());
        assertNull(answers.get(3));
    }

    @Test
    public void remoteKeysGoToThePageFirst() {
        List<KeyEvent> reached = ((RecordingWebView) Shadow.extract(web)).keys;
        // Each key goes to the page first as a MinelioTV.key script, with keycode 20 for
        // DPAD_DOWN. A "true" answer means the page handled it, so the WebView receives nothing.
        assertTrue(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("MinelioTV.key(20)"));
        answer("true");
        assertTrue(reached.isEmpty());
        activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_DPAD_LEFT));
        answer("false");
        // A "false" answer passes the key on to the WebView as a press, down and then up.
        assertEquals(2, reached.size());
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, reached.get(1).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, reached.get(1).getAction());

        KeyEvent ok = down(KeyEvent.KEYCODE_ENTER);
        assertTrue(activity.dispatchKeyEvent(ok));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("MinelioTV.key('Enter')"));
        // A "null" answer for Enter sends the WebView DPAD_CENTER instead.
        answer("null");
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, reached.get(3).getKeyCode());
        web.evaluateJavascript("marca", null);
        // A repeated Enter is consumed without another script, so "marca" stays the last one
        // evaluated.
        assertTrue(activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(ok, ok.getEventTime(), 1)));
        assertEquals("marca", shadowOf(web).getLastEvaluatedJavascript());

        assertTrue(activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("MinelioTV.key('MediaPlayPause')"));

        // While the YouTube browser is open, keys no longer reach the page: "marca" stays the last
        // script.
        bridge.openYouTubeSite();
        web.evaluateJavascript("marca", null);
        activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_DPAD_DOWN));
        activity.dispatchKeyEvent(down(KeyEvent.KEYCODE_MEDIA_PLAY));
        assertEquals("marca", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void backOffersToExitOnlyWhenThePageHasNothingToClose() {
        activity.onBackPressed();
        // When the page answers "home", it had something to close, so no exit dialog opens. Only
        // "exit" brings up the confirmation, and its positive button finishes the activity.
        answer("\"home\"");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.onBackPressed();
        answer("\"exit\"");
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sair do MINELIO?", shadowOf(exit).getMessage());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inAppBrowsersOpenTheOfficialPagesAndFilterNavigation() {
        // A host the activity does not accept opens nothing; the second host opens a dialog
        // browser with its title.
        bridge.openOfficialChannel("https://example.com/ao-vivo", "Outro");
        assertNull(ShadowDialog.getLatestDialog());
        bridge.openOfficialChannel("https://sbt.com.br/ao-vivo", "SBT");
        Dialog official = ShadowDialog.getLatestDialog();
        WebView browser = first(official, WebView.class);
        assertEquals("https://sbt.com.br/ao-vivo", shadowOf(browser).getLastLoadedUrl());
        assertNotNull(text(official.getWindow().getDecorView(), "SBT"));

        bridge.openYouTubeSite();
        Dialog youtube = ShadowDialog.getLatestDialog();
        browser = first(youtube, WebView.class);
        assertEquals("https://m.youtube.com/", shadowOf(browser).getLastLoadedUrl());
        assertNotNull(text(youtube.getWindow().getDecorView(), "YouTube"));

        WebViewClient filter = shadowOf(browser).getWebViewClient();
        // Within the site, navigation stays in the browser.
        assertFalse(filter.shouldOverrideUrlLoading(browser, request("https://m.youtube.com/feed")));
        // A vnd.youtube link with an 11-character id is rewritten to the watch page. A market link
        // and a short id are blocked, and the loaded URL stays as it was.
        assertTrue(filter.shouldOverrideUrlLoading(browser, request("vnd.youtube:dQw4w9WgXcQ")));
        assertEquals("https://m.youtube.com/watch?v=dQw4w9WgXcQ", shadowOf(browser).getLastLoadedUrl());
        assertTrue(filter.shouldOverrideUrlLoading(browser, request("market://details?id=x")));
        assertTrue(filter.shouldOverrideUrlLoading(browser, request("vnd.youtube:curto")));
        assertEquals("https://m.youtube.com/watch?v=dQw4w9WgXcQ", shadowOf(browser).getLastLoadedUrl());

        WebChromeClient chrome = shadowOf(browser).getWebChromeClient();
        List<String> decisions = new ArrayList<>();
        // A request from another origin is denied at once. From YouTube's origin, the user is
        // asked, and the positive button grants it.
        chrome.onPermissionRequest(permission("https://evil.example/", decisions));
        assertEquals(List.of("deny"), decisions);
        chrome.onPermissionRequest(permission("https://www.youtube.com/", decisions));
        assertEquals(1, decisions.size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("deny", "grant"), decisions);
    }

    private static PermissionRequest permission(String origin, List<String> decisions) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[]{RESOURCE_PROTECTED_MEDIA_ID}; }
            @Override public void grant(String[] resources) { decisions.add("grant"); }
            @Override public void deny() { decisions.add("deny"); }
        };
    }

    @Test
    public void openYouTubeEmbedsAValidIdWithTheStartClamped() {
        // An id of the wrong length opens nothing. A start of 100,000 s is clamped to 86,400, one
        // day.
        bridge.openYouTube("curto", 10);
        assertNull(ShadowDialog.getLatestDialog());
        bridge.openYouTube("dQw4w9WgXcQ", 100000);
        WebView viewer = first(ShadowDialog.getLatestDialog(), WebView.class);
        assertTrue(shadowOf(viewer).getLastLoadDataWithBaseURL().data.contains("/embed/dQw4w9WgXcQ?playsinline=1&amp;rel=0&amp;start=86400'"));
    }

    @Test
    public void shareTextOpensAChooserUnlessTooLong() {
        // Text of 10,001 characters starts nothing. Shorter text is wrapped as ACTION_SEND in a
        // chooser.
        bridge.shareText("x".repeat(10001));
        assertNull(shadow.getNextStartedActivity());
        bridge.shareText("http://127.0.0.1/lista.m3u");
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://127.0.0.1/lista.m3u", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void savePreferencesWritesTheJsonToThePickedFile() throws Exception {
        File target = File.createTempFile("preferencias", ".json");
        target.deleteOnExit();
        bridge.savePreferences("{\"theme\":\"purple\"}");
        // Saving asks for a document with request code 41 and a fixed file name. A cancel writes
        // nothing.
        ShadowActivity.IntentForResult create = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("MINELIO-preferencias.json", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(41, create.requestCode);
        shadow.receiveResult(create.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, target.length());
        shadow.receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals("{\"theme\":\"purple\"}", Files.readString(target.toPath()));
        bridge.savePreferences("{}");
        // A path beneath a regular file cannot be written, so the save fails with a toast.
        shadow.receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(target, "x.json"))));
        assertEquals("Falha ao salvar o arquivo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyboardAndCastSettings() {
        RecordingWebView page = Shadow.extract(web);
        int focusRequests = page.focusRequests;
        bridge.openKeyboard();
        // Opening the keyboard requests focus on the page once and shows the soft input.
        assertEquals(focusRequests + 1, page.focusRequests);
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
        bridge.openCastSettings();
        assertEquals(Settings.ACTION_CAST_SETTINGS, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void pauseAndDestroyReachThePlayerAndTheWaitingChooser() throws Exception {
        bridge.playIPTV("http://127.0.0.1/live.m3u8", "Canal Um");
        Dialog player = ShadowDialog.getLatestDialog();
        VideoView video = first(player, VideoView.class);
        // The source is set on the video device after the call, so the test waits for it before
        // calling prepared.
        await(() -> shadowOf(video).getVideoURIString() != null);
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(video.isPlaying());
        controller.pause();
        assertFalse(video.isPlaying());

        List<Uri[]> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, accepting("image/*"));
        // Destroying answers the waiting picker with null and dismisses the player.
        controller.stop().destroy();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertFalse(player.isShowing());
    }
}
