/*
 * Hosts a single-page TV web app in a full-screen WebView, serving its files from the APK assets
 * under a private https host and bridging page scripts to native features. All main-frame
 * navigation passes through one WebViewClient, which handles custom-scheme player links, mail
 * links and external links. A JavaScript interface object lets the page start IPTV playback, open
 * in-app browser dialogs, share text, export a preferences file and open cast settings. Remote
 * keys go first to page scripts and fall back to the WebView's own handling only when the script
 * reports it did not use them. Fields such as fullscreen, inAppBrowser, chooser and backup carry
 * state between callbacks, and activity results use request code 40 for the file chooser and 41
 * for the preferences export.
 */
package br.com.minelio.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
  private WebView web;
  private FrameLayout root;
  /**
   * Video view handed over by onShowCustomView; it is non-null exactly while it replaces the main
   * WebView, which also makes dispatchKeyEvent and onBackPressed stop routing keys to the page.
   */
  private View fullscreen;
  /**
   * Callback that must learn when the custom view goes away; hideFullscreen calls it once and then
   * clears it.
   */
  private WebChromeClient.CustomViewCallback fullCallback;
  private IptvSupport iptv;
  /**
   * Set while an in-app browser dialog is open and cleared by that dialog's dismiss listener only
   * if it still points at the same WebView, so closing an older dialog does not clear a newer one.
   */
  private WebView inAppBrowser;
  /**
   * Pending file-chooser callback from the page; every path (a new request, the activity result, a
   * failed launch, destroy) answers it and then clears it.
   */
  private android.webkit.ValueCallback<Uri[]> chooser;
  /**
   * Preferences JSON held between savePreferences and the create-document result that arrives with
   * request code 41.
   */
  private String backup;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setStatusBarColor(0xff0c0c10);
    getWindow().setNavigationBarColor(0xff101016);
    // ADJUST_RESIZE makes the soft keyboard opened through openKeyboard shrink the layout rather
    // than cover the focused page input.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    root = new FrameLayout(this);
    web = new WebView(this);
    iptv = new IptvSupport(this, web);
    root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // On API 35 and above the root is padded by the system bar insets so page content is not drawn
    // under the status and navigation bars.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      });
    }

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    // Lets playback started from remote-key handlers begin without waiting for a touch gesture.
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Together with the no-store header added to asset responses, every load reads the current
    // assets from the APK.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

    // Drop the WebView cache whenever the bundled asset version changes
    if (getPreferences(MODE_PRIVATE).getInt("assetsVersion", 0) != 72) {
      web.clearCache(true);
      getPreferences(MODE_PRIVATE).edit().putInt("assetsVersion", 72).apply();
    }

    web.setBackgroundColor(0xff0c0c10);
    // Exposes PageBridge to page scripts as window.MinelioAndroid; any page loaded in this WebView
    // can call its methods.
    web.addJavascriptInterface(new PageBridge(), "MinelioAndroid");
    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        Uri uri = req.getUrl();
        // Only requests for the private host are answered from assets; every other URL goes to the
        // network as usual.
        if (!"app.minelio.local".equals(uri.getHost())) return super.shouldInterceptRequest(view, req);
        try {
          String path = uri.getPath();
          if (path == null || path.equals("/")) path = "/index.html";
          // Any path containing ".." gets an empty text response instead of an asset lookup.
          if (path.contains("..")) return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
          // Drops the leading slash because asset names are relative, e.g. "/js/app.js" becomes
          // "js/app.js".
          String name = path.substring(1);
          // MIME type by extension with JSON as the fallback, e.g. "logo.svg" gives image/svg+xml
          // while "list.txt" is served as application/json.
          String type = name.endsWith(".html") ? "text/html" : name.endsWith(".js") ? "application/javascript" : name.endsWith(".css") ? "text/css" : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".svg") ? "image/svg+xml" : "application/json";
          // getAssets().open throws IOException when the asset does not exist, and the catch turns
          // that into a 404.
          WebResourceResponse response = new WebResourceResponse(type, "UTF-8", getAssets().open(name));
          Map<String, String> headers = new HashMap<>();
          headers.put("Cache-Control", "no-store, max-age=0");
          headers.put("Access-Control-Allow-Origin", "https://app.minelio.local");
          response.setResponseHeaders(headers);
          return response;
        } catch (IOException error) {
          return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found", null, new ByteArrayInputStream(new byte[0]));
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        // Subframe navigations are never intercepted and load inside their own frame.
        if (!req.isForMainFrame()) return false;
        Uri uri = req.getUrl();
        if ("nexistv".equals(uri.getScheme()) && "player".equals(uri.getHost())) {
          // The link is honoured only when the current top page is on the asset host; from any
          // other page, or with no URL yet, it is consumed with no effect.
          Uri page = Uri.parse(view.getUrl() == null ? "" : view.getUrl());
          if ("app.minelio.local".equals(page.getHost())) {
            String source = uri.getQueryParameter("url");
            String name = uri.getQueryParameter("title");
            iptv.setTheme(uri.getQueryParameter("theme"));
            if ("1".equals(uri.getQueryParameter("published"))) iptv.playVideo(source, name, true); else iptv.play(source, name);
          }
          return true;
        }
        if ("mailto".equals(uri.getScheme())) {
          try { startActivity(new Intent(Intent.ACTION_SENDTO, uri)); }
          catch (Exception error) { Toast.makeText(MainActivity.this, "Nenhum aplicativo de e-mail disponível", Toast.LENGTH_SHORT).show(); }
          return true;
        }
        // Navigation within the asset host stays in this WebView.
        if ("app.minelio.local".equals(uri.getHost())) return false;
        // Other http(s) pages open in an external app; any remaining scheme is swallowed by the
        // final return true.
        if ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
          catch (Exception error) { Toast.makeText(MainActivity.this, "Nenhum navegador disponível", Toast.LENGTH_SHORT).show(); }
        }
        return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view is shown at a time; a second request is hidden immediately through
        // its own callback.
        if (fullscreen != null) { callback.onCustomViewHidden(); return; }
        fullscreen = view;
        fullCallback = callback;
        web.setVisibility(View.GONE);
        root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // publishedVideo is read at this moment, so the page must call setPublishedVideo before
        // entering fullscreen to get the BrandWatermark overlay that hideFullscreen later removes.
        if (publishedVideo) fullscreenBrand = BrandWatermark.add(root, MainActivity.this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }

      @Override public void onHideCustomView() { hideFullscreen(); }

      @Override
      public boolean onShowFileChooser(WebView view, android.webkit.ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A chooser still waiting is answered with null first, so the earlier request completes
        // before the new callback replaces it.
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] accepted = params.getAcceptTypes();
        boolean wantsImage = false;
        for (String type : accepted) if (type != null && type.startsWith("image/")) wantsImage = true;
        boolean wantsText = false;
        for (String type : accepted) if (type != null && (type.contains("vtt") || type.startsWith("text/") || type.contains("mpegurl") || type.contains("m3u"))) wantsText = true;
        intent.setType(wantsText ? "*/*" : wantsImage ? "image/*" : "video/*");
        // The pick arrives in onActivityResult under request code 40; if no picker can be
        // launched, the callback is answered with null at once.
        try { startActivityForResult(intent, 40); }
        catch (Exception error) { chooser.onReceiveValue(null); chooser = null; }
        return true;
      }
    });
    // This first load also goes through shouldInterceptRequest, which reads only the path, so the
    // build query parameter does not affect which asset is served.
    web.loadUrl("https://app.minelio.local/index.html?build=172");
  }


  /**
   * Set from the page through setPublishedVideo and read when the main WebView enters fullscreen.
   */
  private boolean publishedVideo = false;
  private BrandWatermark fullscreenBrand;

  /**
   * Shared navigation filter for the in-app browser dialogs: subframe loads and main-frame http(s)
   * loads proceed normally. Every other scheme is consumed, after first being rewritten into an
   * https YouTube load where that is possible.
   */
  private boolean keepYouTubeInside(WebView targetBrowser, WebResourceRequest req) {
    if (!req.isForMainFrame()) return false;
    Uri uri = req.getUrl();
    String scheme = uri.getScheme();
    if ("https".equals(scheme) || "http".equals(scheme)) return false;
    if ("vnd.youtube".equals(scheme)) {
      String id = uri.getSchemeSpecificPart().replaceFirst("^//", "").split("[?&#/]", 2)[0];
      if (id.matches("[A-Za-z0-9_-]{11}")) targetBrowser.loadUrl("https://m.youtube.com/watch?v=" + id);
      return true;
    }
    if ("intent".equals(scheme)) {
      try {
        Intent parsed = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        String fallback = parsed.getStringExtra("browser_fallback_url");
        if (fallback != null) {
          Uri next = Uri.parse(fallback);
          String host = next.getHost();
          if ("https".equals(next.getScheme()) && host != null && (host.equals("youtube.com") || host.endsWith(".youtube.com") || host.equals("youtu.be"))) {
            targetBrowser.loadUrl(next.toString());
            return true;
          }
        }
        String host = uri.getHost();
        if (host != null && (host.equals("youtube.com") || host.endsWith(".youtube.com") || host.equals("youtu.be"))) {
          targetBrowser.loadUrl(uri.buildUpon().scheme("https").fragment(null).build().toString());
        }
      } catch (Exception ignored) {}
    }
    return true;
  }

  private void showYouTubeBrowser() {
    showOfficialBrowser("https://m.youtube.com/", "YouTube");
  }

  /**
   * Builds a full-screen dialog holding a toolbar, a one-line status text, a button that hands url
   * to an external browser, and a WebView filling the rest. Per-dialog state lives in local
   * objects and one-element arrays shared by the anonymous clients and lambdas. The dismiss
   * listener destroys the WebView, so every call creates a fresh browser.
   */
  private void showOfficialBrowser(String url, String sourceName) {
    Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar);
    LinearLayout screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    screen.setBackgroundColor(0xff101016);
    Button close = new Button(this);
    Button back = new Button(this);
    Button reload = new Button(this);
    screen.addView(YouTubeToolbar.create(this, close, back, reload, sourceName));
    TextView status = new TextView(this);
    status.setTextColor(0xffb6b6c0);
    status.setTextSize(12);
    status.setSingleLine(true);
    status.setEllipsize(TextUtils.TruncateAt.END);
    float density = getResources().getDisplayMetrics().density;
    // Status padding scales with density, e.g. a density of 2.0 gives 24 px at the sides and 8 px
    // at the top and bottom.
    int pad = Math.round(12 * density);
    int edge = pad / 3;
    status.setPadding(pad, edge, pad, edge);
    status.setText("Conectando · " + sourceName);
    screen.addView(status);
    WebView browser = new WebView(this);
    inAppBrowser = browser;
    WebSettings s = browser.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    // Cookies, including third-party ones for this WebView, are accepted and flushed after each
    // finished page, so stored cookies remain for later dialogs.
    android.webkit.CookieManager.getInstance().setAcceptCookie(true);
    android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(browser, true);
    browser.setFocusable(true);
    browser.setFocusableInTouchMode(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    browser.setBackgroundColor(0xff101016);
    Button external = new Button(this);
    external.setText("Abrir no navegador da TV");
    external.setOnClickListener(v -> {
      try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
      catch (Exception error) { status.setVisibility(View.VISIBLE); status.setText("Nenhum navegador instalado na TV."); }
    });
    screen.addView(external);
    // failed is a one-element array so the client and the timeout lambda can both change and read
    // it; it is reset on every page start.
    boolean[] failed = {false};
    android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    // Hint at the TV browser when the page stalls without reporting an error
    Runnable timeout = () -> { if (!failed[0]) { status.setVisibility(View.VISIBLE); status.setText("Página sem resposta? Tente o navegador da TV. Confira também se o Android System WebView está atualizado."); } };
    // full and callback track the video fullscreen child dialog and are arrays so the lambdas
    // below can reassign them.
    Dialog[] full = {null};
    WebChromeClient.CustomViewCallback[] callback = {null};
    browser.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return keepYouTubeInside(view, request); }
      // Each page start re-posts the 20000 ms stall timer, so a redirect chain shows the hint only
      // 20 seconds after its last start, and only if the page neither finished nor set failed first.
      @Override public void onPageStarted(WebView view, String pageUrl, Bitmap icon) { failed[0] = false; status.setVisibility(View.VISIBLE); status.setText("Carregando · " + sourceName); handler.removeCallbacks(timeout); handler.postDelayed(timeout, 20000); }
      // The back button is enabled only while the history has somewhere to go back to.
      @Override public void onPageFinished(WebView view, String pageUrl) { handler.removeCallbacks(timeout); if (!failed[0]) status.setText("Se o vídeo não iniciar, tente o navegador da TV."); back.setEnabled(view.canGoBack()); android.webkit.CookieManager.getInstance().flush(); }
      // Only main-frame HTTP or network errors mark the load as failed; errors on subresources
      // leave the status alone.
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { if (request.isForMainFrame()) { failed[0] = true; status.setVisibility(View.VISIBLE); status.setText("Página oficial retornou HTTP " + response.getStatusCode() + ". Tente o navegador da TV."); } }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) { if (request.isForMainFrame()) { failed[0] = true; status.setVisibility(View.VISIBLE); status.setText("Falha ao carregar a página (código " + error.getErrorCode() + "). Tente o navegador da TV."); } }
    });
    browser.setWebChromeClient(new WebChromeClient() {
      @Override public void onPermissionRequest(PermissionRequest request) {
        String permissionHost = request.getOrigin().getHost();
        boolean trustedApp = "https".equals(request.getOrigin().getScheme()) && permissionHost != null && (permissionHost.equals("globo.com") || permissionHost.endsWith(".globo.com") || permissionHost.equals("sbt.com.br") || permissionHost.endsWith(".sbt.com.br") || permissionHost.equals("youtube.com") || permissionHost.endsWith(".youtube.com") || permissionHost.equals("youtube-player.sbtlab.io"));
        // Any other origin, or a request that does not include protected media, is denied without
        // prompting.
        if (!trustedApp || !Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) { request.deny(); return; }
        // The user decides; only the protected-media resource is granted, and cancelling the
        // prompt counts as a denial.
        new AlertDialog.Builder(MainActivity.this)
          .setMessage("Permitir reprodução de conteúdo protegido de " + permissionHost + "?")
          .setPositiveButton("Permitir", (d, w) -> request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID}))
          .setNegativeButton("Cancelar", (d, w) -> request.deny())
          .setOnCancelListener(d -> request.deny())
          .show();
      }
      @Override public void onShowCustomView(View view, CustomViewCallback customCallback) {
        if (full[0] != null) { customCallback.onCustomViewHidden(); return; }
        callback[0] = customCallback;
        Dialog child = new Dialog(MainActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        full[0] = child; child.setContentView(view);
        // Dismissing the child dialog, whether through the back key, onHideCustomView or closing
        // the parent, clears full[0] and reports the custom view hidden exactly once.
        child.setOnDismissListener(value -> { full[0] = null; if (callback[0] != null) { callback[0].onCustomViewHidden(); callback[0] = null; } });
        child.show(); child.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
      }
      @Override public void onHideCustomView() { if (full[0] != null) full[0].dismiss(); }
    });
    screen.addView(browser, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    dialog.setContentView(screen);
    close.setOnClickListener(v -> dialog.dismiss());
    back.setOnClickListener(v -> { if (browser.canGoBack()) browser.goBack(); });
    reload.setOnClickListener(v -> { status.setText("Conectando · " + sourceName); browser.reload(); });
    // Back acts only on key-up: it closes video fullscreen first, then walks the history, then
    // closes the dialog. Back key-down is also consumed so it never reaches the dialog's default
    // handling.
    dialog.setOnKeyListener((d, code, event) -> { if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) { if (full[0] != null) full[0].dismiss(); else if (browser.canGoBack()) browser.goBack(); else dialog.dismiss(); return true; } return code == KeyEvent.KEYCODE_BACK; });
    // Teardown order: cancel the stall timer, close any fullscreen child, stop and blank the page,
    // then destroy the WebView; inAppBrowser is cleared only when it still refers to this
    // browser.
    dialog.setOnDismissListener(d -> { handler.removeCallbacks(timeout); if (full[0] != null) full[0].dismiss(); browser.stopLoading(); browser.loadUrl("about:blank"); browser.removeAllViews(); browser.destroy(); if (inAppBrowser == browser) inAppBrowser = null; });
    // The browser takes focus after loading starts so that D-pad keys reach the page rather than
    // the toolbar buttons.
    dialog.show(); dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT); browser.loadUrl(url); browser.requestFocus();
  }

  /**
   * Reverses onShowCustomView: it removes the watermark and the video view, shows the main WebView
   * again, leaves fullscreen, and then notifies WebView through the saved callback. When no custom
   * view is shown, it only removes a leftover watermark.
   */
  private void hideFullscreen() {
    if (fullscreenBrand != null) { root.removeView(fullscreenBrand); fullscreenBrand = null; }
    if (fullscreen != null) {
      root.removeView(fullscreen);
      fullscreen = null;
      web.setVisibility(View.VISIBLE);
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      if (fullCallback != null) fullCallback.onCustomViewHidden();
      fullCallback = null;
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 40 && chooser != null) {
      // A cancel, an error or an empty result is reported as null, so the page sees the chooser
      // closed with no file.
      Uri[] output = result == RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
      chooser.onReceiveValue(output); chooser = null;
    }
    // The backup is written only when the user picked a target; on cancel, backup stays set until
    // the next savePreferences replaces it.
    if (request == 41 && result == RESULT_OK && data != null && data.getData() != null && backup != null) {
      try (OutputStream output = getContentResolver().openOutputStream(data.getData())) {
        output.write(backup.getBytes("UTF-8"));
        Toast.makeText(this, "Preferências exportadas", Toast.LENGTH_SHORT).show();
      } catch (Exception error) { Toast.makeText(this, "Falha ao salvar o arquivo", Toast.LENGTH_LONG).show(); }
      backup = null;
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int code = event.getKeyCode();
    boolean ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER;
    boolean minelio = fullscreen == null && inAppBrowser == null && web != null && web.getVisibility() == View.VISIBLE;
    // D-pad arrows (key codes 19 to 22) go to MinelioTV.key with their numeric code. Both down and
    // up events are consumed here, but only down events, repeats included, call the script.
    if (minelio && code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_RIGHT) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        // The callback runs after this method has returned, so the down event is copied and a
        // matching up event is built; the WebView gets this pair only when the script did not
        // return true.
        KeyEvent down = new KeyEvent(event);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
        // Let the page handle D-pad navigation first; fall back to the WebView's own handling
        web.evaluateJavascript("(function(){return !!(window.MinelioTV&&MinelioTV.key(" + code + "));})()", value -> {
          // evaluateJavascript delivers the result JSON-encoded, so a key the page used arrives as
          // the string "true".
          if (!"true".equals(value)) {
            web.dispatchKeyEvent(down);
            web.dispatchKeyEvent(up);
          }
        });
      }
      return true;
    }
    if (minelio && ok) {
      // Confirm keys act only on the first down event, and repeats and up events are swallowed, so
      // holding OK does not repeat. If the page does not use the key, a DPAD_CENTER down/up pair
      // is replayed to the WebView.
      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
        web.evaluateJavascript("(function(){return !!(window.MinelioTV&&MinelioTV.key('Enter'));})()", value -> {
          if (!"true".equals(value)) { web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)); web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)); }
        });
      }
      return true;
    }
    // Media keys map to the names MediaPlay, MediaPause or MediaPlayPause; only their down events
    // are consumed, and the script result is ignored.
    if (minelio && event.getAction() == KeyEvent.ACTION_DOWN && (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
      String key = code == KeyEvent.KEYCODE_MEDIA_PLAY ? "MediaPlay" : code == KeyEvent.KEYCODE_MEDIA_PAUSE ? "MediaPause" : "MediaPlayPause";
      web.evaluateJavascript("window.MinelioTV&&MinelioTV.key('" + key + "')", null);
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void onBackPressed() {
    // Video fullscreen closes first. Otherwise the page is asked to close its topmost layer in a
    // fixed order (TV controls, details, shorts, chat, the open dialog element, a non-home page),
    // and exit is offered only when none of them applies.
    if (fullscreen != null) { hideFullscreen(); return; }
    web.evaluateJavascript("(function(){if(window.MinelioTV&&MinelioTV.back())return 'tvcontrols';if(window.MinelioWatch&&MinelioWatch.back())return 'details';if(window.MinelioShorts&&MinelioShorts.back())return 'shorts';if(window.MinelioChat&&MinelioChat.back())return 'chat';var d=document.getElementById('dialog');if(d&&d.open){closeDialog();return 'dialog';}if(typeof page!=='undefined'&&page!=='Início'){go('Início');return 'home';}return 'exit';})()", value -> {
      // The script's string result comes back JSON-quoted, hence the comparison with "\"exit\"";
      // any other result means the page already handled back.
      if ("\"exit\"".equals(value)) new AlertDialog.Builder(this).setMessage("Sair do MINELIO?").setPositiveButton("Sair", (d, w) -> finish()).setNegativeButton("Continuar", null).show();
    });
  }

  @Override
  protected void onDestroy() {
    // An open chooser is answered with null before the WebView is destroyed.
    if (chooser != null) chooser.onReceiveValue(null);
    if (iptv != null) iptv.destroy();
    web.destroy();
    super.onDestroy();
  }

  /**
   * Pausing also pauses IPTV playback and any open in-app browser; onResume resumes both WebViews
   * but makes no iptv call.
   */
  @Override protected void onPause() { super.onPause(); if (iptv != null) iptv.pause(); web.onPause(); if (inAppBrowser != null) inAppBrowser.onPause(); }
  @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); if (inAppBrowser != null) inAppBrowser.onResume(); }

  public class PageBridge {
    @JavascriptInterface
    public void fetchIPTV(String raw, String token) {
      iptv.fetch(raw, token);
    }

    @JavascriptInterface
    public void cancelIPTV() {
      iptv.cancelFetch();
    }

    @JavascriptInterface
    public void playIPTV(String url, String title) {
      // playIPTV always resets the theme to "black" before playing, whereas playIPTVThemed passes
      // the page's theme through.
      iptv.setTheme("black");
      iptv.play(url, title);
    }

    @JavascriptInterface
    public void playIPTVThemed(String url, String title, String theme) {
      iptv.setTheme(theme);
      iptv.play(url, title);
    }

    @JavascriptInterface
    public void openOfficialChannel(String url, String name) {
      // Only these two exact URLs open a dialog; the toolbar label is chosen by a substring test
      // on the URL.
      if (!"https://globoplay.globo.com/agora-na-tv/".equals(url) && !"https://sbt.com.br/ao-vivo".equals(url)) return;
      runOnUiThread(() -> showOfficialBrowser(url, url.contains("globoplay") ? "Globo" : "SBT"));
    }

    @JavascriptInterface
    public void openKeyboard() {
      runOnUiThread(() -> {
        web.requestFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The WebView is focused before SHOW_IMPLICIT so that keyboard input reaches the focused
        // page field.
        manager.showSoftInput(web, InputMethodManager.SHOW_IMPLICIT);
      });
    }

    @JavascriptInterface
    public void openYouTubeSite() {
      runOnUiThread(MainActivity.this::showYouTubeBrowser);
    }

    @JavascriptInterface
    public void shareText(String value) {
      // A null text, or one over 10000 characters, is ignored silently.
      if (value == null || value.length() > 10000) return;
      runOnUiThread(() -> {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, value);
        startActivity(Intent.createChooser(send, "Compartilhar no MINELIO"));
      });
    }

    @JavascriptInterface
    public void openYouTube(String videoId, int start) {
      // Only 11-character IDs made of letters, digits, "_" and "-" are accepted; anything else
      // returns without opening a dialog.
      if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{11}")) return;
      // The start offset is clamped to 0..86400 seconds, e.g. -5 becomes 0 and 100000 becomes
      // 86400.
      int seconds = Math.max(0, Math.min(86400, start));
      runOnUiThread(() -> {
        Dialog dialog = new Dialog(MainActivity.this, android.R.style.Theme_Material_NoActionBar);
        LinearLayout screen = new LinearLayout(MainActivity.this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(0xff101016);
        Button back = new Button(MainActivity.this), close = new Button(MainActivity.this), reload = new Button(MainActivity.this);
        screen.addView(YouTubeToolbar.create(MainActivity.this, back, close, reload));
        WebView viewer = new WebView(MainActivity.this);
        inAppBrowser = viewer;
        WebSettings s = viewer.getSettings();
        // Unlike showOfficialBrowser, this viewer requires a user gesture before media plays.
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setMediaPlaybackRequiresUserGesture(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        viewer.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return keepYouTubeInside(view, request); } });
        viewer.setWebChromeClient(new WebChromeClient() {
          Dialog full;
          // Each custom view opens a new fullscreen dialog, and dismissing that dialog reports the
          // view hidden.
          @Override public void onShowCustomView(View fullView, CustomViewCallback callback) { full = new Dialog(MainActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen); full.setContentView(fullView); full.setOnDismissListener(d -> callback.onCustomViewHidden()); full.show(); }
          @Override public void onHideCustomView() { if (full != null) { full.dismiss(); full = null; } }
        });
        screen.addView(viewer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(screen);
        dialog.setOnDismissListener(d -> { viewer.loadUrl("about:blank"); viewer.destroy(); if (inAppBrowser == viewer) inAppBrowser = null; });
        back.setOnClickListener(v -> dialog.dismiss());
        close.setOnClickListener(v -> dialog.dismiss());
        reload.setOnClickListener(v -> viewer.reload());
        dialog.show(); dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // The page is a single iframe on the embed URL with playsinline, rel and start parameters;
        // "&amp;" is the HTML-escaped separator inside the src attribute.
        String html = "<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'><meta name='referrer' content='strict-origin-when-cross-origin'></head><body style='margin:0;background:#101016;color:#eee;font-family:sans-serif'><iframe title='YouTube' style='width:100%;height:100vh;border:0;display:block' allow='autoplay;encrypted-media;picture-in-picture;fullscreen' allowfullscreen referrerpolicy='strict-origin-when-cross-origin' src='https://www.youtube.com/embed/" + videoId + "?playsinline=1&amp;rel=0&amp;start=" + seconds + "'></iframe></body></html>";
        // The base URL built from the package name gives the generated page an https origin
        // instead of about:blank.
        viewer.loadDataWithBaseURL("https://" + getPackageName() + "/", html, "text/html", "UTF-8", null);
      });
    }

    @JavascriptInterface
    public void savePreferences(String value) {
      // Texts longer than 2,000,000 characters are ignored.
      if (value.length() > 2_000_000) return;
      runOnUiThread(() -> {
        // Stored on the UI thread; onActivityResult writes it once the user picks a file under
        // request code 41.
        backup = value;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, "MINELIO-preferencias.json");
        try { startActivityForResult(intent, 41); }
        catch (Exception error) { Toast.makeText(MainActivity.this, "Não foi possível abrir o seletor de arquivos", Toast.LENGTH_LONG).show(); }
      });
    }

    @JavascriptInterface
    public void setPublishedVideo(boolean published) {
      // The assignment is posted to the UI thread, where onShowCustomView reads the flag.
      runOnUiThread(() -> publishedVideo = published);
    }

    @JavascriptInterface
    public void playTVVideo(String url, String title, boolean published) {
      iptv.playVideo(url, title, published);
    }

    @JavascriptInterface
    public void playIPTVRelated(String url, String title, String theme, String relatedJson) {
      // A null related list, or one longer than 400000 characters, skips playback entirely.
      if (relatedJson == null || relatedJson.length() > 400000) return;
      iptv.playRelated(url, title, theme, relatedJson);
    }

    @JavascriptInterface
    public void openCastSettings() {
      runOnUiThread(() -> {
        // Opens the system cast settings; devices without that screen get a toast instead.
        try { startActivity(new Intent(Settings.ACTION_CAST_SETTINGS)); }
        catch (Exception e) { Toast.makeText(MainActivity.this, "Transmissão de tela não disponível neste aparelho", Toast.LENGTH_LONG).show(); }
      });
    }
  }
}
