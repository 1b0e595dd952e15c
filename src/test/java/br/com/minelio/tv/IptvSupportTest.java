/*
 * The IPTV jobs, started as the app starts them: MainActivity under Robolectric and its bridge
 * called as the page calls it, with a real HTTP provider on 127.0.0.1 and Robolectric's video
 * device, whose listeners the tests call as the device would.
 */
package br.com.minelio.tv;

import static br.com.minelio.tv.AppLauncher.webOf;
import static br.com.minelio.tv.Screens.all;
import static br.com.minelio.tv.Screens.await;
import static br.com.minelio.tv.Screens.first;
import static br.com.minelio.tv.Screens.text;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test builds a fresh activity and a fresh local provider. The RecordingWebView shadow keeps
 * its scripts list as a record of every call the activity sends to the page, so the chunks a fetch
 * delivers can be read back and compared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class IptvSupportTest {
    /**
     * The status line reads this text when a source is being loaded, both on opening and after
     * each reconnect delay. The reconnect tests tell a fresh attempt from a waiting one by this
     * exact text.
     */
    private static final String CONNECTING = "Conectando · qualidade automática";

    private ActivityController<MainActivity> controller;
    private MainActivity.PageBridge bridge;
    private List<String> scripts;
    private HttpServer server;
    private String base;
    /**
     * Set by opened() from the latest dialog. A test that starts a second player calls opened()
     * again, so these fields always point at the newest one.
     */
    private Dialog player;
    private VideoView video;
    private TextView status;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The page reaches the activity through the object registered under this name; the tests
        // call it directly, as a script would.
        bridge = (MainActivity.PageBridge) shadowOf(webOf(controller.get())).getJavascriptInterface("MinelioAndroid");
        // This is the shadow's live list, not a copy. fetch() clears it so that each fetch sees
        // only its own scripts.
        scripts = ((RecordingWebView) Shadow.extract(webOf(controller.get()))).scripts;
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a handler that streams slowly, such
        // as /slow, does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The master playlist lists three variants. The 720 one is relative, so choosing it must
        // load base + "/720/index.m3u8", resolved against the playlist's own location; the other
        // two are absolute.
        serve("/live.m3u8", 200, "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080\n" + base + "/hd/1080.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720\n720/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1000000,RESOLUTION=854x480\n" + base + "/sd/480.m3u8\n");
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once, without waiting for exchanges that are still
        // streaming.
        server.stop(0);
    }

    /** Answers path with status, body and header name and value pairs; returns a count of requests. */
    private AtomicInteger serve(String path, int status, String body, String... headers) {
        // The handler runs on the server's threads, so the counter is atomic.
        AtomicInteger requests = new AtomicInteger();
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            // Headers are given as flat name and value pairs; an odd count would throw
            // ArrayIndexOutOfBoundsException inside the handler.
            for (int i = 0; i < headers.length; i += 2) exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            byte[] bytes = body.getBytes(UTF_8);
            // In HttpServer, -1 means no body follows. A 0 would mean a chunked body of unknown
            // length, which /slow and /streamed use on purpose.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return requests;
    }

    private static String chunkPrefix(String id) {
        // JSONObject.quote gives a JSON string literal, with its quotes and escapes, so the
        // expected text matches byte for byte what the activity evaluates.
        return "window.MinelioIPTV&&MinelioIPTV.nativeChunk(" + JSONObject.quote(id) + ",";
    }

    private static String chunk(String id, String data, boolean done, String error) {
        // Arguments in order: id, piece of data, done flag, error text ("" when there is none).
        return chunkPrefix(id) + JSONObject.quote(data) + "," + done + "," + JSONObject.quote(error) + ")";
    }

    /** Fetches link under id and returns the chunks that reached the page, once the done one has. */
    private List<String> fetch(String link, String id) throws Exception {
        bridge.fetchIPTV(link, id);
        // The done flag stands between the quoted data and the quoted error, so ",true," marks the
        // last chunk. Data ending in a literal ,true, would still be inside quotes.
        await(() -> scripts.stream().anyMatch(script -> script.startsWith(chunkPrefix(id)) && script.contains(",true,")));
        List<String> chunks = new ArrayList<>(scripts);
        scripts.clear();
        return chunks;
    }

    private void idle(long millis) {
        // Robolectric's main looper is paused. idleFor moves its clock forward and runs each task
        // due in that span, such as a reconnect delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Takes the player that the last call opened, once its first source is set on the video device. */
    private void opened(String source) throws Exception {
        // The status view is looked up by CONNECTING, so this must run before an error or a
        // completion changes that text.
        player = ShadowDialog.getLatestDialog();
        video = first(player, VideoView.class);
        status = text(player.getWindow().getDecorView(), CONNECTING);
        awaitSource(source);
    }

    private void awaitSource(String source) throws Exception {
        await(() -> source.equals(shadowOf(video).getVideoURIString()));
    }

    private View view(String text) {
        return text(player.getWindow().getDecorView(), text);
    }

    private static MediaPlayer device(int width, int height) {
        // Only the video size is overridden. The tests hand this to the prepared, error and
        // completion listeners, with 0 x 0 where the size does not matter.
        return new MediaPlayer() {
            @Override public int getVideoWidth() { return width; }
            @Override public int getVideoHeight() { return height; }
        };
    }

    /** Turns the device to landscape; Robolectric resizes a shown dialog once its layout is set again. */
    private void rotate() {
        // Pending work runs first so that the configuration change lands on a settled player. Then
        // "+land" switches the qualifiers, configurationChange delivers the change, and
        // setLayout(-1, -1), which is MATCH_PARENT on both axes, makes Robolectric resize the
        // shown dialog.
        shadowOf(Looper.getMainLooper()).idle();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(controller.get().getResources().getConfiguration());
        player.getWindow().setLayout(-1, -1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchStreamsTheListIntoThePageInPieces() throws Exception {
        // The list is 8 + 17 × 2940 = 49,988 characters. In 24,000-character pieces it arrives as
        // 0–24,000, 24,000–48,000 and the last 1,988, followed by an empty done chunk.
        String list = "#EXTM3U\n" + "#EXTINF:-1,Canal\n".repeat(2940);
        serve("/list.m3u", 200, list);
        // The relative Location is resolved against /old, so the fetch follows it to /list.m3u.
        serve("/old", 302, "", "Location", "list.m3u");
        assertEquals(List.of(chunk("A1", list.substring(0, 24000), false, ""), chunk("A1", list.substring(24000, 48000), false, ""),
                chunk("A1", list.substring(48000), false, ""), chunk("A1", "", true, "")), fetch(base + "/old", "A1"));

        // A scheme other than HTTP or HTTPS ends at once: a single done chunk with no data and the
        // error text.
        assertEquals(List.of(chunk("B1", "", true, "Use um link HTTP ou HTTPS válido.")), fetch("ftp://127.0.0.1/list.m3u", "B1"));
        assertEquals(List.of(chunk("C1", "", true, "O provedor respondeu HTTP 404. Confira seu acesso.")), fetch(base + "/missing", "C1"));
        // With a hyphen in the id, nothing reaches the page, not even a done chunk.
        bridge.fetchIPTV(base + "/list.m3u", "id-com-hifen");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scripts.isEmpty());

        // The provider sends the list slowly, piece by piece, until the app hangs up.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch cut = new CountDownLatch(1);
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                // 200 lines sent 20 ms apart would take about 4 s. requested opens after the first
                // line, so the cancel comes while the list is still arriving.
                for (int i = 0; i < 200; i++, Thread.sleep(20)) {
                    body.write("#EXTINF:-1,Canal\n".getBytes(UTF_8));
                    body.flush();
                    requested.countDown();
                }
            } catch (Exception hungUp) {
                // The write fails only once the app has closed the connection, so cut proves that
                // cancelIPTV hung up within 3 s.
                cut.countDown();
            }
        });
        bridge.fetchIPTV(base + "/slow", "D1");
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        bridge.cancelIPTV();
        assertTrue(cut.await(3, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled fetch sends the page nothing, not even its done chunk.
        assertTrue(scripts.isEmpty());
    }

    @Test
    public void fetchRefusesListsOver16MiBAndEndlessRedirects() throws Exception {
        String tooLarge = "Lista acima de 16 MB. Divida a lista no provedor.";
        server.createContext("/streamed", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                // 257 × 65,536 = 16,842,752 bytes, which is 65,536 past 16 MiB (16,777,216). No
                // length is declared, so the limit has to be caught while reading.
                for (int i = 0; i <= 256; i++) body.write(new byte[65536]);
            } catch (Exception closedByTheApp) {}
        });
        assertEquals(List.of(chunk("E1", "", true, tooLarge)), fetch(base + "/streamed", "E1"));
        server.createContext("/declared", exchange -> {
            // The declared length is 16,777,217, one byte over, and nothing is sent, so the
            // refusal rests on the header alone.
            exchange.sendResponseHeaders(200, 16 * 1024 * 1024 + 1);
            exchange.close();
        });
        assertEquals(List.of(chunk("E2", "", true, tooLarge)), fetch(base + "/declared", "E2"));
        // Location points back to the same path, so each hop leads to another redirect.
        AtomicInteger hops = serve("/loop", 302, "", "Location", "/loop");
        assertEquals(List.of(chunk("E3", "", true, "Não foi possível carregar a lista. Confira o link, sua conexão e o acesso com o provedor.")),
                fetch(base + "/loop", "E3"));
        // Six requests reach /loop: the first one plus five followed redirects, after which the
        // fetch fails with the general error.
        assertEquals(6, hops.get());
    }

    private static String related(String... urlsAndNames) throws Exception {
        JSONArray list = new JSONArray();
        // Arguments are read as url and name pairs; group and type are the same for every entry.
        for (int i = 0; i < urlsAndNames.length; i += 2) {
            list.put(new JSONObject().put("url", urlsAndNames[i]).put("name", urlsAndNames[i + 1]).put("group", "Notícias").put("type", "Canais"));
        }
        return list.toString();
    }

    private List<CharSequence> rows() {
        List<CharSequence> rows = new ArrayList<>();
        for (View view : all(player.getWindow().getDecorView(), View.class)) {
            // Rows for related channels are found by a content description that starts with
            // "Assistir ".
            if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith("Assistir ")) rows.add(view.getContentDescription());
        }
        return rows;
    }

    @Test
    public void playRelatedOpensThePlayerWithItsChannels() throws Exception {
        String live = base + "/live.m3u8", other = base + "/outro.m3u8";
        // The list holds the playing channel itself, one other channel and a link with an ftp
        // scheme.
        bridge.playIPTVRelated(live, "Canal Um", "purple", related(live, "Canal Um", other, "Canal Dois", "ftp://x/y", "Quebrado"));
        opened(live);
        // Only the other channel gets a row. The playing channel and the ftp entry are left out.
        assertEquals(List.of("Assistir Canal Dois"), rows());
        view("Canais").performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The channel menu keeps the playing channel but still drops the ftp entry.
        assertArrayEquals(new CharSequence[] {"Canal Um", "Canal Dois"}, shadowOf(menu).getItems());
        // Item 1 is the second channel, so the video device is switched to its URL.
        shadowOf(menu).clickOnItem(1);
        awaitSource(other);
        assertTrue(view("Canal Dois").isShown());

        bridge.playIPTVRelated(live, "Canal Um", "purple", related(live, "Canal Um"));
        opened(live);
        assertTrue(rows().isEmpty());
        assertTrue(view("Não há outros canais deste grupo na sua lista.").isShown());
        // 164 strings make 82 url and name pairs, each name being the next URL.
        String[] tooMany = new String[164];
        for (int i = 0; i < tooMany.length; i++) tooMany[i] = base + "/canal" + i + ".m3u8";
        bridge.playIPTVRelated(live, "Canal Um", "purple", related(tooMany));
        // The latest dialog is still the earlier player, so this call opened no new one.
        assertEquals(player, ShadowDialog.getLatestDialog());
    }

    private int chromeColor(String title) {
        // The bar's color is read from the ColorDrawable behind the title's parent.
        return ((ColorDrawable) ((View) view(title).getParent()).getBackground()).getColor();
    }

    @Test
    public void playAndPlayVideoTakeTheirThemeWatermarkAndEnd() throws Exception {
        String live = base + "/live.m3u8";
        bridge.playIPTVThemed(live, "Roxo", "purple");
        opened(live);
        assertEquals(0xff191622, chromeColor("Roxo"));
        bridge.playIPTV(live, "Preto");
        opened(live);
        assertEquals(0xff191919, chromeColor("Preto"));
        assertTrue(all(player.getWindow().getDecorView(), BrandWatermark.class).isEmpty());
        // A live stream that completes is treated as a drop and goes to the first reconnect try.
        shadowOf(video).getOnCompletionListener().onCompletion(device(0, 0));
        assertEquals("Reconectando à transmissão · 1/3", status.getText().toString());

        bridge.playTVVideo(base + "/video.mp4", "Vídeo", true);
        // The looper runs before opened() so that the video's player is up when the latest dialog
        // is taken.
        shadowOf(Looper.getMainLooper()).idle();
        opened(base + "/video.mp4");
        // Unlike the IPTV players, this video, passed true, carries one watermark, and its
        // completion ends playback instead of reconnecting.
        assertEquals(1, all(player.getWindow().getDecorView(), BrandWatermark.class).size());
        shadowOf(video).getOnCompletionListener().onCompletion(device(0, 0));
        assertEquals("Reprodução encerrada", status.getText().toString());
    }

    @Test
    public void reconnectsAfterTwoFourAndEightSecondsThenGivesUp() throws Exception {
        bridge.playIPTV(base + "/live.m3u8", "Canal");
        opened(base + "/live.m3u8");
        MediaPlayer.OnErrorListener error = shadowOf(video).getOnErrorListener();
        error.onError(device(0, 0), MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        assertEquals("Reconectando à transmissão · 1/3", status.getText().toString());
        // The first retry waits 2,000 ms: at 1,999 ms it is still waiting, and at 2,000 ms it
        // loads again.
        idle(1999);
        assertEquals("Reconectando à transmissão · 1/3", status.getText().toString());
        idle(1);
        assertEquals(CONNECTING, status.getText().toString());
        // With no error and no prepared call in the 18 s after the retry, the status moves on to
        // try 2/3.
        idle(18000);
        assertEquals("Reconectando à transmissão · 2/3", status.getText().toString());
        // 4 s later the second retry has loaded, and the next error starts try 3/3 with an 8 s
        // wait (7,999 ms still waiting, 8,000 ms loads).
        idle(4000);
        error.onError(device(0, 0), MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        assertEquals("Reconectando à transmissão · 3/3", status.getText().toString());
        idle(7999);
        assertEquals("Reconectando à transmissão · 3/3", status.getText().toString());
        idle(1);
        // An error after the third retry gives up instead of waiting again.
        error.onError(device(0, 0), MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        assertEquals("Fonte instável após 3 tentativas. Use Reconectar ou outro canal.", status.getText().toString());

        // The ↻ button reconnects by hand and starts the count over from 1.
        view("↻").performClick();
        assertEquals(CONNECTING, status.getText().toString());
        error.onError(device(0, 0), MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        assertEquals("Reconectando à transmissão · 1/3", status.getText().toString());

        // A drop after playback recovered counts its tries afresh.
        idle(2000);
        // A prepared call means playback recovered, so the next drop starts again at 1/3, not 2/3.
        shadowOf(video).getOnPreparedListener().onPrepared(device(1280, 720));
        error.onError(device(0, 0), MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        assertEquals("Reconectando à transmissão · 1/3", status.getText().toString());
    }

    /** Opens the quality menu and returns it once the probe has answered. */
    private AlertDialog qualityMenu() throws Exception {
        // The menu opens only after the probe answers, so the test waits for an alert dialog other
        // than the one that was already there.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        view("Qualidade · Auto").performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void qualityMenuOffersTheVariantsOfTheMasterPlaylist() throws Exception {
        bridge.playIPTV(base + "/live.m3u8", "Canal");
        opened(base + "/live.m3u8");
        AlertDialog menu = qualityMenu();
        assertArrayEquals(new CharSequence[] {"Automático · melhor qualidade para a conexão", "Economia · preferir até 720p",
                "Máxima disponível · 1080p", "1080p · Full HD", "720p", "480p"}, shadowOf(menu).getItems());
        // Item 4 is the 720p variant; its relative URL resolves against the master playlist's
        // location.
        shadowOf(menu).clickOnItem(4);
        awaitSource(base + "/720/index.m3u8");
        assertTrue(view("720p").isShown());

        // A body that is not a playlist yields no variants, so the menu offers only automatic and
        // the original resolution.
        serve("/canal.ts", 200, "not a playlist");
        bridge.playIPTV(base + "/canal.ts", "Canal");
        opened(base + "/canal.ts");
        assertArrayEquals(new CharSequence[] {"Automático · melhor qualidade para a conexão", "Resolução original (resolução detectada)"},
                shadowOf(qualityMenu()).getItems());
    }

    @Test
    public void economyLoadsTheTallestVariantUpTo720() throws Exception {
        bridge.playIPTV(base + "/live.m3u8", "Canal");
        opened(base + "/live.m3u8");
        // Item 1 is economy, which picks the tallest variant no taller than 720.
        shadowOf(qualityMenu()).clickOnItem(1);
        awaitSource(base + "/720/index.m3u8");
    }

    @Test
    public void economyKeepsTheSourceThatIsNoSmallPlaylist() {
        // /video.mp4 answers with a playlist header, but the counter stays 0: this source is never
        // requested.
        AtomicInteger probed = serve("/video.mp4", 200, "#EXTM3U\n");
        serve("/text.m3u8", 200, "just text");
        // About 47 bytes repeated 3,000 times make 141,008 bytes. Although it holds a 720 variant,
        // this playlist is kept as given.
        serve("/huge.m3u8", 200, "#EXTM3U\n" + "#EXT-X-STREAM-INF:RESOLUTION=1280x720\n720.m3u8\n".repeat(3000));
        // A redirect from a .m3u8 path is followed, so /moved.m3u8 resolves through /live.m3u8 to
        // its 720 variant.
        serve("/moved.m3u8", 302, "", "Location", "/live.m3u8");
        for (String path : new String[] {"/video.mp4", "/missing.m3u8", "/text.m3u8", "/huge.m3u8"}) {
            // resolve runs on the test thread and returns its input unchanged for each of these
            // four paths.
            assertEquals(base + path, LightStreamSource.resolve(base + path));
        }
        assertEquals(0, probed.get());
        assertEquals(base + "/720/index.m3u8", LightStreamSource.resolve(base + "/moved.m3u8"));
    }

    private int[] videoBox() {
        // The box is read from the layout params in the order width, height, left margin, top
        // margin, the same order in which fit is compared.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) video.getLayoutParams();
        return new int[] {params.width, params.height, params.leftMargin, params.topMargin};
    }

    @Test
    public void fitFollowsPlayerGeometryInPortraitAndLandscape() throws Exception {
        bridge.playIPTV(base + "/live.m3u8", "Canal");
        opened(base + "/live.m3u8");
        // The looper runs so the views have a laid-out size before fit is computed from them.
        shadowOf(Looper.getMainLooper()).idle();
        View root = (View) video.getParent();
        View chrome = (View) view("Canal").getParent();
        // Before the device reports a size, the box is fitted to 16:9, below the bar's measured
        // height.
        assertArrayEquals(PlayerGeometry.fit(root.getWidth(), root.getHeight(), chrome.getMeasuredHeight(), 16, 9, false), videoBox());
        assertEquals(196, videoBox()[3]);
        // Once prepared, the box follows the reported 640 × 480.
        shadowOf(video).getOnPreparedListener().onPrepared(device(640, 480));
        assertArrayEquals(PlayerGeometry.fit(root.getWidth(), root.getHeight(), chrome.getMeasuredHeight(), 640, 480, false), videoBox());

        View fit = view("Ajustar");
        fit.performClick();
        assertEquals("Preencher", ((TextView) fit).getText().toString());
        rotate();
        assertTrue(root.getWidth() > root.getHeight());
        // In landscape the bar's height counts as 0, and fill mode is passed as true.
        int[] box = PlayerGeometry.fit(root.getWidth(), root.getHeight(), 0, 640, 480, true);
        assertArrayEquals(box, videoBox());
        // In fill mode the video is scaled by the root width divided by the box width, so it spans
        // the whole screen width.
        assertEquals(root.getWidth() / (float) box[0], video.getScaleX(), 0.001f);
        fit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ajustar", ((TextView) fit).getText().toString());
        // Back in fit mode, the scale returns to exactly 1.
        assertEquals(1f, video.getScaleX(), 0f);
    }

    @Test
    public void playerKeysShowTheControlsFirstThenPauseAndPlay() throws Exception {
        bridge.playIPTV(base + "/live.m3u8", "Canal");
        opened(base + "/live.m3u8");
        shadowOf(video).getOnPreparedListener().onPrepared(device(1280, 720));
        rotate();
        View chrome = (View) view("Canal").getParent();
        // In landscape, with video playing, the bar is hidden after the rotation.
        assertFalse(chrome.isShown());
        // The first key is consumed only to show the controls; it does not pause the video.
        assertTrue(player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertTrue(chrome.isShown());
        assertTrue(video.isPlaying());
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertFalse(video.isPlaying());
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(video.isPlaying());
    }
}
