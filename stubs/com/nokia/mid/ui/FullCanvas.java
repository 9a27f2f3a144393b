// Stand-in for the phone maker's full-screen canvas, which no registry serves: a MIDP 2 Canvas
// that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are not refused here, unlike Nokia's, which throws on addCommand.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
