/*
 * Draws a grid of one-based tile ids from a single tile-sheet image. paint turns the layer
 * position into the first visible column and row, and skips whole tiles that lie before the
 * current clip. drawTiles then draws one tile per cell, setting the clip to that cell and shifting
 * the sheet by the tile's offset pair so only that tile shows through. paint reads the caller's
 * clip into clipLeft through clipBottom, which drawTiles depends on, and puts it back afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileLayer {
    int offsetX;
    int offsetY;
    int tileWidth;
    int tileHeight;
    boolean flipped;
    int[] indexMap;
    public Image tileImage;
    int columns;
    int rows;
    byte[] tileIds;
    int viewWidth;
    int viewHeight;
    int clipLeft;
    int clipTop;
    int clipRight;
    int clipBottom;
    int[] tileOffsets;
    
    /**
     * index walks the tileIds array row by row, starting at (startRow, startCol), and the top and
     * bottom of each row are clamped to the clip once.
     */
    void drawTiles(Graphics g, int x, int y, int startCol, int startRow, int cols, int rows) {
        int index = startRow * this.columns + startCol;
        int i = x;
        
        for(int j = 0; j < rows; ++j) {
            x = i;
            int top = y;
            
            if (y < this.clipTop) {
                top = this.clipTop;
            } else if (top > this.clipBottom) {
                top = this.clipBottom;
            }
            
            int bottom;
            if ((bottom = y + this.tileHeight) < this.clipTop) {
                bottom = this.clipTop;
            } else if (bottom > this.clipBottom) {
                bottom = this.clipBottom;
            }
            
            int h = bottom - top;
            
            for(int k = 0; k < cols; ++k) {
                int tileIndex;
                if (!this.flipped) {
                    // Ids are stored plus one, so 0 means an empty cell, and & 255 reads the byte
                    // as unsigned.
                    tileIndex = (this.tileIds[index] & 255) - 1;
                } else if (this.tileIds[index] < 0) {
                    // In flipped mode a negative id is an indirect entry, looked up in indexMap.
                    tileIndex = this.indexMap[-this.tileIds[index] - 1] - 1;
                } else {
                    tileIndex = this.tileIds[index] - 1;
                }
                
                if (tileIndex != -1) {
                    int left = x;
                    if (x < this.clipLeft) {
                        left = this.clipLeft;
                    } else if (left > this.clipRight) {
                        left = this.clipRight;
                    }
                    
                    int right;
                    if ((right = x + this.tileWidth) < this.clipLeft) {
                        right = this.clipLeft;
                    } else if (right > this.clipRight) {
                        right = this.clipRight;
                    }
                    
                    g.setClip(left, top, right - left, h);
                    // tileOffsets holds an x,y pair per tile. Anchor 20 is Graphics.TOP |
                    // Graphics.LEFT.
                    g.drawImage(this.tileImage, x - this.tileOffsets[tileIndex << 1], y - this.tileOffsets[(tileIndex << 1) + 1], 20);
                }
                
                x += this.tileWidth;
                ++index;
            }
            
            // Skips the columns outside the drawn block to reach the start of the next row.
            index += this.columns - cols;
            y += this.tileHeight;
        }
    }
    
    public void paint(Graphics g, int x, int y) {
        try {
            int viewWidth = this.viewWidth;
            int viewHeight = this.viewHeight;
            x += this.offsetX;
            y += this.offsetY;
            // Example: tileWidth 16 and x = -40 give first column 2, and x %= 16 gives -8. Column
            // 2 covers pixels 32 to 47, so it is drawn starting at -8.
            int tileX = Math.max(0, -x / this.tileWidth);
            int tileY = Math.max(0, -y / this.tileHeight);
            if (x < 0) {
                x %= this.tileWidth;
            }
            
            if (y < 0) {
                y %= this.tileHeight;
            }
            
            this.clipLeft = g.getClipX();
            this.clipTop = g.getClipY();
            this.clipRight = this.clipLeft + g.getClipWidth();
            this.clipBottom = this.clipTop + g.getClipHeight();
            int distanceX;
            // Skips whole tiles that lie left of or above the clip.
            if ((distanceX = (this.clipLeft - x) / this.tileWidth) > 0) {
                x += distanceX * this.tileWidth;
                tileX += distanceX;
            }
            
            int distanceY;
            if ((distanceY = (this.clipTop - y) / this.tileHeight) > 0) {
                y += distanceY * this.tileHeight;
                tileY += distanceY;
            }
            
            // The number of columns needed to reach the clip or view edge, rounded up. Example:
            // edge 176, x = -8 and tileWidth 16 give (176 + 8 + 17) / 16 = 12.
            int spaceX = (Math.min(this.clipRight, this.viewWidth) - x + this.tileWidth + 1) / this.tileWidth;
            int spaceY = (Math.min(this.clipBottom, this.viewHeight) - y + this.tileHeight + 1) / this.tileHeight;
            this.drawTiles(g, x, y, tileX, tileY, Math.min(this.columns - tileX, spaceX), Math.min(this.rows - tileY, spaceY));
            g.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
