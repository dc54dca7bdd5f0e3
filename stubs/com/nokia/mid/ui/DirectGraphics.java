package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone maker's extended drawing interface, written for this project: the calls
 * the game makes, done on MIDP 2.0 by DirectUtils.
 */
public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;
	int ROTATE_270 = 270;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
