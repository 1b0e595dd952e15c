/*
 * The rules that IPTV playback rests on: the HLS master playlist parser, the retry and quality
 * policy and the video box geometry.
 */
package br.com.minelio.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.net.MalformedURLException;
import java.util.List;

import org.junit.Test;

public class PlaybackRulesTest {
    private static final String BASE = "http://127.0.0.1/live/master.m3u8";

    private static String heightsAndUrls(List<HlsQualityCatalog.Variant> variants) {
        StringBuilder out = new StringBuilder();
        for (HlsQualityCatalog.Variant variant : variants) out.append(variant.height).append(' ').append(variant.url).append('\n');
        return out.toString();
    }

    @Test
    public void masterPlaylistGivesValidVariantsTallestFirst() throws Exception {
        String playlist = "#EXTM3U\r\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=854x480\r\n"
                + "sd/480.m3u8\r\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,CODECS=\"avc1\"\n"
                + "http://cdn.example/1080.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=100000\n"
                + "no-resolution.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=7680x4800\n"
                + "too-tall.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=1280x0\n"
                + "zero.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=1280x720\n"
                + "ftp://cdn.example/720.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=1280x720\n"
                + "http://user:secret@cdn.example/720.m3u8\n"
                + "#EXT-X-STREAM-INF:XRESOLUTION=640x360\n"
                + "prefixed.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=3840x2160\n"
                + "/uhd.m3u8\n";
        assertEquals("2160 http://127.0.0.1/uhd.m3u8\n"
                + "1080 http://cdn.example/1080.m3u8\n"
                + "480 http://127.0.0.1/live/sd/480.m3u8\n", heightsAndUrls(HlsQualityCatalog.parse(playlist, BASE)));
        assertThrows(MalformedURLException.class, () -> HlsQualityCatalog.parse(
                "#EXTM3U\n#EXT-X-STREAM-INF:RESOLUTION=1280x720\nfoo://cdn.example/720.m3u8\n", BASE));
    }

    @Test
    public void retriesDoubleFromTwoSecondsAndGiveUpAfterThree() {
        assertEquals(2000, PlaybackPolicy.retryDelay(-1));
        assertEquals(2000, PlaybackPolicy.retryDelay(0));
        assertEquals(4000, PlaybackPolicy.retryDelay(1));
        assertEquals(8000, PlaybackPolicy.retryDelay(2));
        assertEquals(-1, PlaybackPolicy.retryDelay(3));
    }

    @Test
    public void lightweightTakesTheTallestVariantUpTo720() throws Exception {
        List<HlsQualityCatalog.Variant> variants = HlsQualityCatalog.parse("#EXTM3U\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=854x480\n480.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=1920x1080\n1080.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=1280x720\n720.m3u8\n", BASE);
        assertEquals("http://127.0.0.1/live/720.m3u8", PlaybackPolicy.lightweight(variants).url);
        assertNull(PlaybackPolicy.lightweight(variants.subList(0, 1)));
        assertNull(PlaybackPolicy.lightweight(List.of()));
    }

    @Test
    public void videoBoxKeepsTheAspectBelowTheCoveredBandOrCentred() {
        assertArrayEquals(new int[] {1440, 1080, 240, 0}, PlayerGeometry.fit(1920, 1080, 0, 4, 3, false));
        assertArrayEquals(new int[] {320, 180, 0, 196}, PlayerGeometry.fit(320, 470, 196, 0, -1, false));
        assertArrayEquals(new int[] {320, 180, 0, 145}, PlayerGeometry.fit(320, 470, 196, 16, 9, true));
        assertArrayEquals(new int[] {320, 180, 0, 0}, PlayerGeometry.fit(320, 470, -50, 16, 9, false));
        assertArrayEquals(new int[] {2, 1, 159, 470}, PlayerGeometry.fit(320, 470, 900, 16, 9, false));
    }
}
