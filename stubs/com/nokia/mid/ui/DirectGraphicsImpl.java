// Small stand-in for the Nokia UI API, built on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class DirectGraphicsImpl implements DirectGraphics {

    // Nokia rotates counter-clockwise, then flips vertically, then horizontally.
    // Rows: rotation 0, 90, 180, 270; blocks: no flip, FLIP_HORIZONTAL,
    // FLIP_VERTICAL, both flips.
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270,
        Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
        Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_NONE, Sprite.TRANS_ROT270
    };

    private final Graphics g;

    DirectGraphicsImpl(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int rotation = (manipulation & 0x1FFF) % 360 / 90;
        int flips = (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) >> 13;
        int t = TRANSFORMS[flips * 4 + rotation];
        if (t == Sprite.TRANS_NONE) {
            g.drawImage(img, x, y, anchor);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor);
        }
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int alpha = argbColor >>> 24;
        if (alpha == 0) {
            return;
        }
        if (alpha == 0xFF) {
            int old = g.getColor();
            g.setColor(argbColor & 0xFFFFFF);
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
            g.setColor(old);
            return;
        }
        // Twice the coordinates, so that pixel centres are whole numbers.
        int ax = 2 * x1, ay = 2 * y1, bx = 2 * x2, by = 2 * y2, cx = 2 * x3, cy = 2 * y3;
        int area = edge(ax, ay, bx, by, cx, cy);
        if (area == 0) {
            return;
        }
        if (area < 0) {
            bx = 2 * x3;
            by = 2 * y3;
            cx = 2 * x2;
            cy = 2 * y2;
        }
        // A pixel is filled when its centre is inside; a centre on an edge goes to one
        // of the two triangles sharing that edge, so they do not overlap.
        int left = Math.min(x1, Math.min(x2, x3));
        int top = Math.min(y1, Math.min(y2, y3));
        int bw = Math.max(x1, Math.max(x2, x3)) - left;
        int bh = Math.max(y1, Math.max(y2, y3)) - top;
        int[] buf = new int[bw * bh];
        for (int y = 0; y < bh; y++) {
            int py = 2 * (top + y) + 1;
            for (int x = 0; x < bw; x++) {
                int px = 2 * (left + x) + 1;
                if (inside(ax, ay, bx, by, px, py) && inside(bx, by, cx, cy, px, py)
                        && inside(cx, cy, ax, ay, px, py)) {
                    buf[y * bw + x] = argbColor;
                }
            }
        }
        // An ARGB image rather than g.drawRGB: MicroEmulator 2.0.4's drawRGB
        // ignores alpha, translation and clip.
        g.drawImage(Image.createRGBImage(buf, bw, bh, true), left, top, Graphics.TOP | Graphics.LEFT);
    }

    public void setARGBColor(int argbColor) {
        g.setColor(argbColor & 0xFFFFFF);
    }

    private static boolean inside(int ax, int ay, int bx, int by, int px, int py) {
        int e = edge(ax, ay, bx, by, px, py);
        return e > 0 || (e == 0 && (by > ay || (by == ay && bx > ax)));
    }

    private static int edge(int ax, int ay, int bx, int by, int px, int py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }
}
