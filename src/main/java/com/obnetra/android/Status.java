/*
 * Stage mode is a flag stored through StaticPreferences: InStageMode reads and logs it, and
 * SwitchToStage flips it.
 */
package com.obnetra.android;

import android.content.Context;

import com.obnetra.android.utilities.QLog;
import com.obnetra.android.utilities.StaticPreferences;

public class Status {
	
	public static boolean InStageMode(Context ctx) {
		StaticPreferences preferences = new StaticPreferences(ctx);
		boolean inStageMode = preferences.isInStageMode();  
		QLog.i("Mode", "in stage = " + inStageMode);
        return inStageMode;
    }

	public static void SwitchToStage(Context ctx) {
		boolean inStageMode = InStageMode(ctx);
		StaticPreferences preferences = new StaticPreferences(ctx);
		// Writes the opposite of the value just read, so each call toggles the mode.
		preferences.switchMode(!inStageMode);
	}

}
