package com.dorravio.base.programming;

/** Model class for Tuples
 * 
 * @param <T1> type of the first value
 * @param <T2> type of the second value
 */
public class Tuple2<T1, T2> {

	/**
	 * Public and mutable: either value may be reassigned or be null.
	 */
	public T1 _1;
	public T2 _2;

	public Tuple2(T1 _1, T2 _2) {
		this._1 = _1;
		this._2 = _2;
	}
}
