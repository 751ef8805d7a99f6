package com.pelrelio.sync;

/**
 * Runs once a FamilySync write of kps or kpp has ended, whatever its outcome.
 */
public interface Callback {
	void execute();
}
