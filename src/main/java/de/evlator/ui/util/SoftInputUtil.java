package de.evlator.ui.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public final class SoftInputUtil
{
	private SoftInputUtil()
	{
	}

	/**
	 * Gives view the focus and opens the keyboard for it.
	 */
	public static void showSoftKeyboard(final View view)
	{
		if (view == null)
			return;
		view.requestFocus();
		final InputMethodManager aImm = getInputMethodManager(view);
		if (aImm != null)
			aImm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Closes the keyboard of view's window.
	 */
	public static void hideSoftKeyboard(final View view)
	{
		if (view == null)
			return;
		final InputMethodManager aImm = getInputMethodManager(view);
		if (aImm != null)
			aImm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Closes the keyboard if it is open for a text field in any of the given trees; null entries
	 * are skipped.
	 */
	public static void hideSoftKeyboardRecursive(final View... views)
	{
		if (views == null)
			return;
		for (final View aView : views)
		{
			if (aView == null)
				continue;
			final InputMethodManager aImm = getInputMethodManager(aView);
			if (aImm != null)
				hideRecursive(aImm, aView);
		}
	}

	private static boolean hideRecursive(final InputMethodManager imm, final View view)
	{
		if (view.onCheckIsTextEditor() && (view.isFocused() || imm.isActive(view)))
		{
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			return true;
		}
		if (view instanceof ViewGroup)
		{
			final ViewGroup aGroup = (ViewGroup) view;
			for (int i = 0, n = aGroup.getChildCount(); i < n; i++)
				if (hideRecursive(imm, aGroup.getChildAt(i)))
					return true;
		}
		return false;
	}

	private static InputMethodManager getInputMethodManager(final View view)
	{
		return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
