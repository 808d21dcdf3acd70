// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves:
// a MIDP 2.0 Canvas that asks for the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
