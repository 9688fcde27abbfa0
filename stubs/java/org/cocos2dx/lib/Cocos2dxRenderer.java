/*
 * Stand-in for the cocos2d-x engine's renderer (a whole engine, not rebuilt here).
 * It only keeps the window focus that it was last told.
 */
package org.cocos2dx.lib;

public class Cocos2dxRenderer {
	public static boolean sFocused = false;

	public static void focus(boolean hasFocus) {
		sFocused = hasFocus;
	}
}
