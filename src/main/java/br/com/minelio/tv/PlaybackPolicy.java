/*
 * Retry backoff and quality choice rules.
 */
package br.com.minelio.tv;

import java.util.List;

/** Regras de retry e de escolha de qualidade. */
public final class PlaybackPolicy {
    /**
     * Doubles from 2000 ms: attempts 0, 1 and 2 give 2000, 4000 and 8000 ms. Three or more return
     * -1, and negative counts act as 0.
     */
    public static int retryDelay(int previousAttempts) {
        if (previousAttempts >= 3) return -1;
        return (1 << Math.max(0, previousAttempts)) * 2000;
    }

    /**
     * Returns the tallest variant at or below 720, or null for an empty list or when no variant
     * qualifies.
     */
    public static HlsQualityCatalog.Variant lightweight(List<HlsQualityCatalog.Variant> variants) {
        HlsQualityCatalog.Variant best = null;
        for (HlsQualityCatalog.Variant variant : variants) {
            if (variant.height <= 720 && (best == null || variant.height > best.height)) best = variant;
        }
        return best;
    }
}
