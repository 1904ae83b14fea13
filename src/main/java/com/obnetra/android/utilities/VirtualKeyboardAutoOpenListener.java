/*
 * Opens the soft keyboard when Enter or D-pad up reaches a view: setupListener attaches a listener
 * that holds that view and the input method service, and onKey passes matching keys to
 * showSoftInput.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class VirtualKeyboardAutoOpenListener implements View.OnKeyListener {
	private View targetView;
	InputMethodManager inputMethodManager;
	
	public static void setupListener(Context context, View view) {
		view.setOnKeyListener(new VirtualKeyboardAutoOpenListener(context, view));
	}
	
	private VirtualKeyboardAutoOpenListener(Context context, View targetView) {
		this.targetView = targetView;
		inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if(targetView.equals(view) && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
			this.showVirtualKeyboard(view);
		}
		
		// Returning false leaves the event unconsumed, so the view still handles the key itself.
		return false;
	}
	
	private void showVirtualKeyboard(View view) {
		inputMethodManager.showSoftInput(view, 0);
	}
}
