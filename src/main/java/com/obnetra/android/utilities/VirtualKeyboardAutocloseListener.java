/*
 * Closes the soft keyboard when Enter or D-pad down reaches a view. setupListener replaces any key
 * listener already set on the view, so this listener and the open listener cannot both be attached
 * to one view this way.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class VirtualKeyboardAutocloseListener implements View.OnKeyListener {
	private View targetView;
	InputMethodManager inputMethodManager;
	
	public static void setupListener(Context context, View view) {
		view.setOnKeyListener(new VirtualKeyboardAutocloseListener(context, view));
	}

	private VirtualKeyboardAutocloseListener(Context context, View targetView) {
		this.targetView = targetView;
		inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if(targetView.equals(view) && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
			this.hideVirtualKeyboard(view);
		}
		
		// Returning false lets the view still process Enter and D-pad down after the keyboard is
		// hidden.
		return false;
	}

	private void hideVirtualKeyboard(View view) {
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
