/*
 * Computes the largest aspect-preserving rectangle that fits the video in a container, optionally
 * keeping clear a covered band at the top.
 */
package br.com.minelio.tv;

/** Encaixa o vídeo mantendo a proporção; dimensões não positivas usam 16:9. Retorna {largura, altura, esquerda, topo}. */
public final class PlayerGeometry {
    public static int[] fit(int containerWidth, int containerHeight, int coveredHeight,
            int videoWidth, int videoHeight, boolean centred) {
        // Unless centred, the covered height (clamped to 0..containerHeight) is reserved and the
        // video sits directly below it. When centred, the band is ignored and the video is centred
        // vertically.
        int topOffset = centred ? 0 : Math.max(0, Math.min(coveredHeight, containerHeight));
        int availableHeight = Math.max(1, containerHeight - topOffset);
        int availableWidth = Math.max(1, containerWidth);
        if (videoWidth <= 0 || videoHeight <= 0) {
            videoWidth = 16;
            videoHeight = 9;
        }
        // Example: a 1920x1080 container, no cover, 4x3 video gives scale min(480, 360) = 360.
        // That makes the video 1440x1080 at left 240.
        double scale = Math.min(availableWidth / (double) videoWidth, availableHeight / (double) videoHeight);
        int width = Math.max(1, (int) Math.round(videoWidth * scale));
        int height = Math.max(1, (int) Math.round(videoHeight * scale));
        int left = (availableWidth - width) / 2;
        int top = centred ? (availableHeight - height) / 2 : topOffset;
        return new int[] {width, height, left, top};
    }
}
