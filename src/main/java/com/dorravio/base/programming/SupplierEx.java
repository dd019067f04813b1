package com.dorravio.base.programming;

import java.util.function.Supplier;

/**
 * 
 *         special lambda typed for {@link Supplier}, but allowing to throw
 *         exceptions in his lambda methods
 * 
 * @param <T> the type of result supplied by this supplier
 */
public interface SupplierEx<T> extends Supplier<T> {

	/**
	 * 
	 * special lambda method of {@link Supplier}, but allowing to throw any
	 * {@code Exception}.
	 * 
	 * @return the supplied result
	 */
	public T getEx() throws Exception;

	/**
	 * Checked exceptions from getEx are wrapped in a RuntimeException, and unchecked ones are
	 * rethrown unchanged.
	 */
	@Override
	default T get() {
		try {
			return getEx();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
