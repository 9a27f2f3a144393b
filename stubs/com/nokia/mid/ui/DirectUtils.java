// Stand-in for the phone maker's graphics utility class, which no registry serves: it wraps a
// MIDP 2 Graphics and does the mirrored draw with drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                // Other manipulation bits are ignored, unlike Nokia's, which also rotates and
                // flips vertically.
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                            Sprite.TRANS_MIRROR, x, y, anchor);
                } else {
                    graphics.drawImage(image, x, y, anchor);
                }
            }
        };
    }
}
