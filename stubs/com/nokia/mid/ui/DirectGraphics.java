// Stand-in for the Nokia UI API, which no registry serves: only the member the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Fills the triangle through the three points in the colour argb (0xAARRGGBB).
     */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb);
}
