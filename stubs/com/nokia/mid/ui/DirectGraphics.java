// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves:
// flipped images and ARGB 4444 pixels, drawn with MIDP 2.0 Graphics.drawRegion and drawRGB.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws the whole image, mirrored left-right (8192), top-bottom (16384) or both. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            transform = (manipulation & FLIP_VERTICAL) != 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
        } else if ((manipulation & FLIP_VERTICAL) != 0) {
            transform = Sprite.TRANS_MIRROR_ROT180;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Draws ARGB 4444 pixels (format 4444) by widening each to ARGB 8888. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // This stub ignores manipulation and format, unlike Nokia's DirectGraphics, which flips or
        // rotates the pixels.
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int a = transparency ? (p >> 12) & 0xF : 0xF;
                int r = (p >> 8) & 0xF;
                int gr = (p >> 4) & 0xF;
                int b = p & 0xF;
                rgb[row * width + col] = (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | b * 17;
            }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
    }
}
