/*
 * Reads an HLS master playlist line by line. Each stream-info tag's RESOLUTION height is paired
 * with the URI line that follows it. Relative URIs are resolved against baseUrl, and the variants
 * come back sorted by height, tallest first.
 */
package br.com.minelio.tv;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parseador pequeno da master playlist HLS; retorna as variantes com altura válida, da maior para a menor. */
public final class HlsQualityCatalog {
    public static final class Variant {
        public final String url;
        public final int height;
        Variant(String url, int height) { this.url = url; this.height = height; }
    }

    public static List<Variant> parse(String content, String baseUrl) throws Exception {
        List<Variant> variants = new ArrayList<>();
        // Holds the height from the latest stream-info tag. Zero means the next URI line is
        // skipped.
        int pendingHeight = 0;
        for (String raw : content.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                // Captures the second number, so "RESOLUTION=1280x720" yields 720. The key must
                // follow the start of the line, a comma, a space or a colon. A tag without a match
                // sets zero.
                Matcher matcher = Pattern.compile("(?:^|[, :])RESOLUTION=\\d+x(\\d+)").matcher(line);
                pendingHeight = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                // Keeps only heights from 1 to 4320, and only http(s) URLs with no user info. Any
                // URI line resets the pending height, so a tag applies to one URI only.
                if (pendingHeight > 0 && pendingHeight <= 4320) {
                    // A malformed URI throws out of parse instead of being skipped.
                    URL resolved = new URL(new URL(baseUrl), line);
                    if ((resolved.getProtocol().equals("http") || resolved.getProtocol().equals("https")) && resolved.getUserInfo() == null) {
                        variants.add(new Variant(resolved.toString(), pendingHeight));
                    }
                }
                pendingHeight = 0;
            }
        }
        Collections.sort(variants, (first, second) -> Integer.compare(second.height, first.height));
        return variants;
    }
}
