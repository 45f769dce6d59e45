/*
 * Sits in place of the window's callback and passes every callback on to the one it replaced. On
 * the way, key events feed a text buffer. Each down event adds its Unicode character, and once the
 * buffer ends with the suffix, the text before the suffix goes to the owner's sendData and the
 * buffer empties. setParams and stop can come from another thread than the key events, and all
 * three share one lock. After stop, nothing more is collected.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

import java.util.List;

/**
 * Window callback installed by PKeyboard. It collects the characters of typed keys and hands each
 * input that ends with the suffix to the owner; every callback is passed on to the saved one.
 */
public class PKeyboardKeyLogWindowCallback implements Window.Callback {
	/**
	 * Receives each completed input via sendData.
	 */
	PKeyboard 			m_owner = null;
	/**
	 * Every overridden method calls this, so it must be non-null; a null here throws on the first
	 * callback.
	 */
	Window.Callback 	m_savedCallback = null;

	/**
	 * Compared after each character; an empty suffix makes every character its own input.
	 */
	String 				m_suffix = "\n";
	StringBuilder 		m_text = new StringBuilder();
	/**
	 * Once set, it is never cleared here, so a stopped callback keeps passing events on but sends
	 * nothing.
	 */
	boolean 			m_stopped = false;

	PKeyboardKeyLogWindowCallback (Window _window, Activity _Activity, PKeyboard _owner, Window.Callback _savedCallback)
	{
		m_owner         = _owner;
		m_savedCallback = _savedCallback;
	}

	/**
	 * Reads the XML that PParameters.fromXML takes. Without a "suffix" parameter it returns false
	 * and the suffix stays the Enter key's character.
	 */
	synchronized boolean setParams (String parameters)
	{
		PParameters params = PParameters.fromXML(parameters);
		if (!params.hasParameter("suffix"))
			return false;

		m_suffix = params.getValue("suffix").toStringVal();
		PLogger.write ("PKeyboardKeyLogWindowCallback::setParams: suffix set");
		return true;
	}

	synchronized void stop ()
	{
		m_stopped = true;
		m_text.setLength(0);
	}

	private synchronized void collect (KeyEvent event)
	{
		// Key-up and repeat actions are skipped, so a down/up pair adds one character.
		if (m_stopped || event.getAction() != KeyEvent.ACTION_DOWN)
			return;

		// Zero means the key has no character, as for Shift, and such keys leave the buffer
		// unchanged.
		int c = event.getUnicodeChar();
		if (c == 0)
			return;

		m_text.appendCodePoint(c);
		// Example with suffix "\t": keys a, Enter, b, Tab build "a\nb\t", so "a\nb" is sent and
		// the buffer is emptied.
		if (m_text.toString().endsWith(m_suffix))
		{
			String data = m_text.substring(0, m_text.length() - m_suffix.length());
			m_text.setLength(0);
			m_owner.sendData(data);
		}
	}

	@Override
	public boolean dispatchKeyEvent (KeyEvent event) {
		// Collecting first means the owner sees the key even if the saved callback consumes it;
		// the saved callback's result still decides whether the event counts as handled.
		collect(event);
		return m_savedCallback.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchKeyShortcutEvent (KeyEvent event) {
		return m_savedCallback.dispatchKeyShortcutEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent (MotionEvent event) {
		return m_savedCallback.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchTrackballEvent (MotionEvent event) {
		return m_savedCallback.dispatchTrackballEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent (MotionEvent event) {
		return m_savedCallback.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent (AccessibilityEvent event) {
		return m_savedCallback.dispatchPopulateAccessibilityEvent(event);
	}

	@Override
	public View onCreatePanelView (int featureId) {
		return m_savedCallback.onCreatePanelView(featureId);
	}

	@Override
	public boolean onCreatePanelMenu (int featureId, Menu menu) {
		return m_savedCallback.onCreatePanelMenu(featureId, menu);
	}

	@Override
	public boolean onPreparePanel (int featureId, View view, Menu menu) {
		return m_savedCallback.onPreparePanel(featureId, view, menu);
	}

	@Override
	public boolean onMenuOpened (int featureId, Menu menu) {
		return m_savedCallback.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onMenuItemSelected (int featureId, MenuItem item) {
		return m_savedCallback.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onWindowAttributesChanged (WindowManager.LayoutParams attrs) {
		m_savedCallback.onWindowAttributesChanged(attrs);
	}

	@Override
	public void onContentChanged () {
		m_savedCallback.onContentChanged();
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		m_savedCallback.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onAttachedToWindow () {
		m_savedCallback.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow () {
		m_savedCallback.onDetachedFromWindow();
	}

	@Override
	public void onPanelClosed (int featureId, Menu menu) {
		m_savedCallback.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean onSearchRequested () {
		return m_savedCallback.onSearchRequested();
	}

	@Override
	public boolean onSearchRequested (SearchEvent searchEvent) {
		return m_savedCallback.onSearchRequested(searchEvent);
	}

	@Override
	public ActionMode onWindowStartingActionMode (ActionMode.Callback callback) {
		return m_savedCallback.onWindowStartingActionMode(callback);
	}

	@Override
	public ActionMode onWindowStartingActionMode (ActionMode.Callback callback, int type) {
		return m_savedCallback.onWindowStartingActionMode(callback, type);
	}

	@Override
	public void onActionModeStarted (ActionMode mode) {
		m_savedCallback.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeFinished (ActionMode mode) {
		m_savedCallback.onActionModeFinished(mode);
	}

	@Override
	public void onProvideKeyboardShortcuts (List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
		m_savedCallback.onProvideKeyboardShortcuts(data, menu, deviceId);
	}

	@Override
	public void onPointerCaptureChanged (boolean hasCapture) {
		m_savedCallback.onPointerCaptureChanged(hasCapture);
	}
}
