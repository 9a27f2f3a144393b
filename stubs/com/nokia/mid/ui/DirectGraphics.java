// Stand-in for the phone maker's extended graphics interface, which no registry serves: only the
// mirrored image draw that the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * FLIP_HORIZONTAL is 1 here; Nokia's is 0x2000.
 */
public interface DirectGraphics {

    /** Draws the image mirrored left to right. */
    int FLIP_HORIZONTAL = 1;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
