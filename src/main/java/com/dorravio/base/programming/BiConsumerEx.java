package com.dorravio.base.programming;

import java.util.function.BiConsumer;

/**
 *
 * 
 *         special lambda typed for {@link BiConsumer}, but allowing to throw
 *         exceptions in his lambda methods
 * 
 *
 * @param <T> the type of the input to the operation
 * @param <U> the type of the second argument to the operation
 */
public interface BiConsumerEx<T, U> extends BiConsumer<T, U> {

	/**
	 * 
	 * special lambda method of {@link BiConsumer}, but allowing to throw any
	 * {@code Exception}.
	 * 
	 * @param t the first input argument
	 * @param u the second input argument
	 */
	void acceptEx(T t, U u) throws Exception;

	/**
	 * Unchecked exceptions are rethrown as they are, and checked ones are wrapped in a
	 * RuntimeException, so callers of the plain BiConsumer see no checked exception.
	 */
	@Override
	default void accept(T t, U u) {
		try {
			acceptEx(t, u);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
