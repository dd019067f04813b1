package com.dorravio.base.programming;

import java.util.function.Consumer;

/**
 * 
 *         special lambda typed for {@link Consumer}, but allowing to throw
 *         exceptions in his lambda methods
 * 
 *
 * @param <T> the type of the input to the operation
 */
public interface ConsumerEx<T> extends Consumer<T> {

	/**
	 * 
	 * special lambda method of {@link Consumer}, but allowing to throw any
	 * {@code Exception}.
	 * 
	 * 
	 * @param t input
	 */
	void acceptEx(T t) throws Exception;

	/**
	 * Unchecked exceptions pass through unchanged, and checked ones are wrapped in a
	 * RuntimeException with the original as its cause.
	 */
	@Override
	default void accept(T t) {
		try {
			acceptEx(t);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
