/*
 * Fetches a .m3u8 URL, following up to five redirects by hand within a 3.5-second overall budget.
 * If the body is an HLS playlist, it passes it to HlsQualityCatalog.parse and then
 * PlaybackPolicy.lightweight to pick a variant. Every other outcome, including any exception,
 * returns the input URL unchanged.
 */
package br.com.minelio.tv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/** Resolve uma master playlist HLS para a variante leve; em qualquer falha devolve a URL original. */
public final class LightStreamSource {
    public static String resolve(String streamUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(streamUrl);
            // Only paths ending in .m3u8 (any case) are probed. Anything else returns without
            // network access.
            if (!url.getPath().toLowerCase(Locale.ROOT).endsWith(".m3u8")) return streamUrl;
            long deadline = System.currentTimeMillis() + 3500;
            for (int redirects = 0; redirects < 5; redirects++) {
                // Each hop gets the time left before the deadline, capped at 1500 ms for connect
                // and for read.
                int timeout = (int) (deadline - System.currentTimeMillis());
                if (timeout <= 0) return streamUrl;
                if ((!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) || url.getUserInfo() != null) return streamUrl;
                connection = (HttpURLConnection) url.openConnection();
                // Following redirects by hand lets each hop be checked again for scheme and user
                // info, and counted against the limit of five.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(Math.min(1500, timeout));
                connection.setReadTimeout(Math.min(1500, timeout));
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String next = connection.getHeaderField("Location");
                    if (next == null) return streamUrl;
                    // A relative Location is resolved against the current URL, so "/hls/main.m3u8"
                    // keeps the same host.
                    url = new URL(url, next);
                    connection.disconnect();
                    continue;
                }
                if (status != 200) return streamUrl;
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[4096];
                    int total = 0, read;
                    while ((read = input.read(chunk)) != -1) {
                        total += read;
                        // Gives up and returns the original URL once more than 131072 bytes have
                        // arrived or the deadline has passed.
                        if (total > 131072 || System.currentTimeMillis() > deadline) return streamUrl;
                        output.write(chunk, 0, read);
                    }
                    String body = new String(output.toByteArray(), "UTF-8");
                    if (!body.trim().startsWith("#EXTM3U")) return streamUrl;
                    // Variant URIs are resolved against the final URL after redirects, not the one
                    // passed in.
                    HlsQualityCatalog.Variant lightweight = PlaybackPolicy.lightweight(HlsQualityCatalog.parse(body, url.toString()));
                    return lightweight == null ? streamUrl : lightweight.url;
                }
            }
            return streamUrl;
        } catch (Exception ignored) {
            return streamUrl;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
