/*
 * Immutable holder that pairs a component with one phrase and an int match-mode type; all three
 * are set once by the constructor and are only read afterwards.
 */
package mobi.dorvaza.core;

import android.content.ComponentName;

/**
 * One shortcut phrase of a component; the type tells the match mode it belongs to.
 */
public class ResultEntry {
	private final int type;
	private final ComponentName component;
	private final CharSequence text;

	public ResultEntry(int type, ComponentName component, CharSequence text) {
		this.type = type;
		this.component = component;
		this.text = text;
	}

	public int getType() {
		return type;
	}

	public ComponentName getComponent() {
		return component;
	}

	public CharSequence getText() {
		return text;
	}
}
