/*
 * Produces a blurred copy of a bitmap by downscaling it, then averaging each pixel with its
 * neighbours along rows and then along columns of the packed ARGB array; the two one-dimensional
 * passes together average a (2r+1)-wide square, clipped at the edges.
 */
package com.bravano.vvportal.image;

import android.graphics.Bitmap;

/**
 * 模糊背景图：先缩小再做盒式模糊
 */
public class BlurUtil {

    /** radius为模糊半径（像素），scale为缩小倍数；原图无效时返回null */
    public static Bitmap blur(Bitmap source, int radius, int scale) {
        // Rejects a null bitmap or one smaller than scale in either dimension, which would
        // otherwise scale to zero width or height.
        if (source == null || source.getWidth() < scale || source.getHeight() < scale)
            return null;
        // e.g. a 1080x720 source with scale 8 becomes 135x90 before blurring, and the result keeps
        // this reduced size.
        Bitmap small = Bitmap.createScaledBitmap(source, source.getWidth() / scale, source.getHeight() / scale, true);
        int w = small.getWidth();
        int h = small.getHeight();
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        // The first pass runs along rows (step 1, next row w further) into out; the second walks
        // columns with step w and writes back into pixels, which is what result receives.
        boxPass(pixels, out, w, h, radius, 1, w);
        boxPass(out, pixels, h, w, radius, w, 1);
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /** 沿一个方向求平均：len为一行的长度，step为行内步长，lineStep为行间步长 */
    private static void boxPass(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the line ends, so edge pixels average fewer samples,
                // e.g. radius 2 at i 0 uses k 0..2 and n 3.
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    // The unsigned shift keeps alpha in 0..255 even when the top bit of the int is
                    // set.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Each channel's integer mean is truncated and repacked into one ARGB int.
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
    }
}
