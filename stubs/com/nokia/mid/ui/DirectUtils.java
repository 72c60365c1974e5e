// Stand-in for the Nokia UI API, which no registry serves: only the member the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

    private DirectUtils() {
    }

    /**
     * Wraps graphics; the triangle is drawn with the plain MIDP 2.0 call and the graphics' own
     * colour is put back afterwards. The alpha byte is dropped, since MIDP colours are opaque.
     */
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
                int color = graphics.getColor();
                graphics.setColor(argb & 0xffffff);
                graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
                graphics.setColor(color);
            }
        };
    }
}
