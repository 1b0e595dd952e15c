/*
 * Robolectric's WebView stand-in, recording every script evaluated in it, every key event that
 * reaches it and every request for focus, as the page would see them. ShadowWebView keeps only the
 * last script, and its WebView drops key events and never takes focus.
 */
package br.com.minelio.tv;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> scripts = new CopyOnWriteArrayList<>();
    final List<KeyEvent> keys = new CopyOnWriteArrayList<>();
    int focusRequests;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected boolean dispatchKeyEvent(KeyEvent event) {
        keys.add(event);
        return true;
    }

    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        focusRequests++;
        return true;
    }
}
