package com.dorravio.base.programming;

import java.util.function.Function;

/**
 * 
 *         special lambda typed for {@link Function}, but allowing to throw
 *         exceptions in his lambda methods
 * 
 *
 * @param <T> the type of the input to the function
 * @param <R> the type of the result of the function
 */
public interface FunctionEx<T, R> extends Function<T, R> {

	/**
	 * 
	 * special lambda method of {@link Function}, but allowing to throw any
	 * {@code Exception}.
	 * 
	 * @param t input
	 * @return the function result
	 */
	R applyEx(T t) throws Exception;

	/**
	 * Unchecked exceptions are rethrown as they are, and checked ones are wrapped in a
	 * RuntimeException.
	 */
	@Override
	default R apply(T t) {
		try {
			return applyEx(t);
		} catch (RuntimeException e) {
			// This catch must come before the Exception one, or unchecked exceptions would be
			// wrapped too.
			throw e;
		} catch (Exception e) {
			// The checked exception stays reachable as the cause.
			throw new RuntimeException(e);
		}
	}

}
