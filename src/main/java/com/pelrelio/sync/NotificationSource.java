package com.pelrelio.sync;

/**
 * The caller's side of a request: reset() when it has been done, isReady() when it could not be
 * (offline or failed), isHandled(code) for a special outcome, which by default ItemFilter.accepts
 * answers.
 */
public interface NotificationSource {
	boolean isReady();

	void reset();

	default boolean isHandled(int code) {
		return ItemFilter.accepts(this, code);
	}
}
