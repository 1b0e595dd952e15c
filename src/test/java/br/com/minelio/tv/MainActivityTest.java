/*
 * MainActivity's jobs, each started as the app starts them: the activity under Robolectric's
 * controller, with the page's side played through the bridge, the WebView's clients and keys.
 */
package br.com.minelio.tv;

import static br.com.minelio.tv.AppLauncher.request;
import static br.com.minelio.tv.AppLauncher.webOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = webOf(activity);
    }

    private WebResourceResponse serve(String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, true));
    }

    @Test
    public void startsOnThePageServedFromTheAssets() throws Exception {
        assertEquals("https://app.minelio.local/index.html?build=172", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("MinelioAndroid"));
        WebResourceResponse page = serve(shadowOf(web).getLastLoadedUrl());
        assertEquals("text/html", page.getMimeType());
        try (InputStream asset = activity.getAssets().open("index.html")) {
            assertArrayEquals(asset.readAllBytes(), page.getData().readAllBytes());
        }
        WebResourceResponse logo = serve("https://app.minelio.local/minelio-logo.png");
        assertEquals("image/png", logo.getMimeType());
        assertEquals("no-store, max-age=0", logo.getResponseHeaders().get("Cache-Control"));
        try (InputStream asset = activity.getAssets().open("minelio-logo.png")) {
            assertArrayEquals(asset.readAllBytes(), logo.getData().readAllBytes());
        }
        assertEquals(404, serve("https://app.minelio.local/missing.js").getStatusCode());
        assertEquals(0, serve("https://app.minelio.local/a/../minelio-logo.png").getData().readAllBytes().length);
        assertNull(serve("https://example.com/minelio-logo.png"));
    }
}
