package com.dorravio.base.programming;

/**
 * 
 *         special lambda typed for {@link Runnable}, but allowing to throw
 *         exceptions in his lambda methods
 * 
 */
public interface RunnableEx extends Runnable {

	/**
	 * 
	 * special lambda method of {@link Runnable}, but allowing to throw any
	 * {@code Exception}.
	 * 
	 */
	void runEx() throws Exception;

	/**
	 * Unchecked exceptions are rethrown as they are, and checked ones are wrapped in a
	 * RuntimeException.
	 */
	@Override
	default void run() {
		try {
			runEx();
		} catch (RuntimeException e) {
			// This catch must come before the Exception one, or unchecked exceptions would be
			// wrapped too.
			throw e;
		} catch (Exception e) {
			// The original is kept as the cause.
			throw new RuntimeException(e);
		}
	}

}
