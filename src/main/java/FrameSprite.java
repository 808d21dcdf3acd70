/*
 * Draws one frame of a sprite in one of two ways. When animated is false, frame picks a cell from
 * a sprite-sheet Image. The whole sheet is then drawn shifted under a clip the size of one cell,
 * and it is mirrored through DirectGraphics when a flip is set. When animated is true, each frame
 * has its own packed pixel array, size and palette, and BattleCanvas paints it scaled by
 * scale/256. In both cases the position is the given point plus offsetX/offsetY plus subX/subY
 * scaled by the same factor.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite
{
    DirectGraphics directGraphics;
    public Image[] images;
    public int baseIndex;
    public int anchor;
    public int frameWidth;
    public int frameHeight;
    int imageIndex;
    int frame;
    int offsetX;
    int offsetY;
    int[] frameWidths;
    int[] frameHeights;
    int[] columns;
    int subX;
    int subY;
    int scale;
    boolean visible;
    boolean animated;
    int cachedFrame;
    public short[] palette;
    public short[][] palettes;
    public byte[][] pixels;
    boolean sharedPalette;
    boolean flipX;
    boolean flipY;
    boolean[] transparent;

    public FrameSprite()
    {
        // Scale is fixed-point, with 256 meaning 1:1.
        this.scale = 256;
        this.visible = true;
        this.cachedFrame = -1;
    }

    public FrameSprite(final Image image, final int frameWidth, final int frameHeight) {
        this.scale = 256;
        this.visible = true;
        this.cachedFrame = -1;
        this.images = new Image[] {
                image
        };
        this.frameWidths = new int[] {
                frameWidth
        };
        this.frameHeights = new int[] {
                frameHeight
        };
        // Number of frames per sheet row; a 64-pixel-wide image with 16-pixel frames holds 4.
        this.columns = new int[] {
                image.getWidth() / frameWidth
        };
        this.anchor = 0;
        this.baseIndex = 0;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }


    public void setFrame(final int frame) {
        this.frame = frame;
    }

    public void setOffset(final int offsetX, final int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Non-animated sprites look up sizes by imageIndex, animated ones by frame.
     */
    public int getFrameHeight() {
        if (!this.animated)
        {
            return this.frameHeights[this.imageIndex];
        }
        return this.frameHeights[this.frame];
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    public void draw(final BattleCanvas canvas, final Graphics graphics, final int n, final int n2, final boolean b) {
        // Passes the current clip so drawInClip can restore it afterwards.
        this.drawInClip(canvas, graphics, n, n2, b, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
    }

    public void drawInClip(final BattleCanvas canvas,final Graphics graphics, final int n, final int n2, final boolean b, final int n3, final int n4, final int n5, final int n6) {
        if (!this.visible) {
            return;
        }
        // At scale 128, a subX of 10 moves the sprite 5 pixels.
        int n7 = n + (this.offsetX + (this.subX * this.scale >> 8));
        int i = n2 + (this.offsetY + (this.subY * this.scale >> 8));
        if (!this.animated) {
            final Image image = this.images[this.imageIndex];
            int n8 = 0;
            final int width = this.frameWidths[this.imageIndex];
            final int height = this.frameHeights[this.imageIndex];
            // Source cell of the frame: with 4 columns, frame 5 sits in column 1 of row 1.
            int n9 = this.frame % this.columns[this.imageIndex] * width;
            int n10 = this.frame / this.columns[this.imageIndex] * height;
            // When b is set, the cell is intersected with the existing clip; otherwise the cell
            // replaces the clip.
            if (b) {
                graphics.clipRect(n7, i, width, height);
            }
            else {
                graphics.setClip(n7, i, width, height);
            }
            // 8192 / 16384: DirectGraphics horizontal / vertical flip
            if (this.flipX) {
                // Mirroring flips the whole sheet, so the cell's offset is mirrored as well to
                // keep the same frame under the clip.
                n9 = image.getWidth() - n9 - width;
                n8 = 8192;
            }
            if (this.flipY) {
                n10 = image.getHeight() - n10 - height;
                n8 |= 16384;
            }
            // Anchor 20 is TOP|LEFT, so the sheet is placed with the chosen cell at (n7, i).
            if (n8 != 0) {
                this.directGraphics = DirectUtils.getDirectGraphics(graphics);
                this.directGraphics.drawImage(image, n7 - n9, i - n10, 20, n8);
            }
            else {
                graphics.drawImage(image, n7 - n9, i - n10, 20);
            }

            // Restores the clip the caller passed in.
            graphics.setClip(n3, n4, n5, n6);
            return;
        }
        final int n11 = this.frameWidths[this.frame];
        final int n12 = this.frameHeights[this.frame];
        final int n13 = n11 * this.scale >> 8;
        final int n14 = n12 * this.scale >> 8;
        int n15 = n7;
        int n16 = i;
        int n17 = n7 + n13;
        int n18 = i + n14;
        // When b is set, the scaled destination box is cut down to the clip rectangle, and nothing
        // is drawn if the result is empty. Otherwise the full box is passed on.
        if (b) {
            final int n19 = n3 + n5;
            final int n20 = n4 + n6;
            if (n15 < n3) {
                n15 = n3;
            }
            if (n16 < n4) {
                n16 = n4;
            }
            if (n17 > n19) {
                n17 = n19;
            }
            if (n18 > n20) {
                n18 = n20;
            }
            if (n15 >= n17 || n16 >= n18) {
                return;
            }
        }
        if (this.scale == 256) {
            // With a shared palette, entry 0 of transparent and the single palette serve every
            // frame; otherwise each frame uses its own.
            canvas.drawPacked(graphics, this.pixels[this.frame], transparent[this.sharedPalette ? 0 : this.frame], n11, n12, this.sharedPalette ? this.palette : this.palettes[this.frame], n7, i, this.flipX, this.flipY, n15, n16, n17, n18);
        }
        else {
            canvas.drawPackedScaled(graphics, this.pixels[this.frame], transparent[this.sharedPalette ? 0 : this.frame], n11, n12, this.sharedPalette ? this.palette : this.palettes[this.frame], n7, i, n13, n14, this.flipX, this.flipY, n15, n16, n17, n18);
        }
    }

}
