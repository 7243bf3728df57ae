/*
 * Keeps two long fields beside two native methods. releaseContext zeroes both fields in Java only,
 * and toString prints them, for example EGLContextHolder<0, 0> after a release.
 */
package ru.telvevan.androidclient;

import java.util.Locale;

final class EGLContextHolder {

	private long m_lastDisplay;
	private long m_lastContext;

	public native void captureCurrentContext();
	public native void establishLastContext();

	public void releaseContext() {
		m_lastDisplay = 0;
		m_lastContext = 0;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "EGLContextHolder<%d, %d>", m_lastDisplay, m_lastContext);
	}
}
