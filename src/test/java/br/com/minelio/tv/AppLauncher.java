/*
 * Starts the app as Android would, with Robolectric standing in for the device, and prints what
 * it put up: the URL that the WebView loaded and the response that the activity serves for it.
 * It asserts nothing and is left out of the plain test run: mvn -q test -Dtest=AppLauncher
 */
package br.com.minelio.tv;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = webOf(activity);
        String url = shadowOf(web).getLastLoadedUrl();
        WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
        // A response built without a status code is served by the WebView as 200 OK.
        int status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
        System.out.println("Loaded: " + url);
        System.out.println("Served: " + status + " " + response.getMimeType() + ", "
                + response.getData().readAllBytes().length + " bytes");
    }

    /** The activity's WebView, the first child of the root that it set as its content. */
    static WebView webOf(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** A main-frame GET request for url, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
