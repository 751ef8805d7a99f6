package com.pelrelio.sync;

/**
 * The default answer of NotificationSource.isHandled, which most sources hand on to: a special
 * outcome code is left to the caller, so none is taken as handled here.
 */
public class ItemFilter {
	public static boolean accepts(NotificationSource source, int code) {
		return false;
	}
}
