/*
 * Stand-in for the cocos2d-x engine's Java activity (a whole engine, not rebuilt here).
 * It only keeps the activity created last and hands it out as the engine's context.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Unlike cocos2d-x, this builds no GL view or engine here.
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	public static Context getContext() {
		return sContext;
	}
}
