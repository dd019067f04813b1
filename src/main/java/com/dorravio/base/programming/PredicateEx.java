package com.dorravio.base.programming;

import java.util.function.Predicate;

/**
 * 
 *         special lambda typed for {@link Predicate}, but allowing to throw
 *         exceptions in his lambda methods
 * 
 *
 * @param <T> the type of the input to the operation
 */
public interface PredicateEx<T> extends Predicate<T> {

	/**
	 * 
	 * special lambda method of {@link Predicate}, but allowing to throw any
	 * {@code Exception}.
	 * 
	 * @param t input
	 */
	boolean testEx(T t) throws Exception;

	/**
	 * A checked exception from testEx surfaces as a RuntimeException wrapping it, and unchecked
	 * ones are rethrown as they are.
	 */
	@Override
	default boolean test(T t) {
		try {
			return testEx(t);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
