/*
 * A typed accessor with one getter and one setter.
 */
package com.dorravio.logotronic.dbe.property;

public interface Property<T> {

	public T get();


	public void set(T value);


}
