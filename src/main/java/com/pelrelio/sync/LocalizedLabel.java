package com.pelrelio.sync;

import java.io.Serializable;

/**
 * A settings category: its key name and the title shown for it in the user's language. Kept in
 * the "interface" prefs as a serialized list (InterfacePrefs.getSettingsCategories).
 */
public class LocalizedLabel implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String title;

	public LocalizedLabel(String name, String title) {
		this.name = name;
		this.title = title;
	}

	/**
	 * The localized title, or the key name when no title is known.
	 */
	public String getDisplayTitle() {
		return title == null || title.isEmpty() ? name : title;
	}
}
