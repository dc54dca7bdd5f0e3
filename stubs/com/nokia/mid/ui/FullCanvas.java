package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's full-screen canvas, written for this project: a MIDP 2.0 Canvas
 * in full-screen mode, so the whole display is drawn and the soft keys reach keyPressed.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
