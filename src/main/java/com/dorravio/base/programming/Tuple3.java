/*
 * Holds three values in public, mutable fields and defines string form, equality, hashing and
 * ordering over all three, in the order _1, _2, _3, using commons-lang3 builders. Because equals
 * and hashCode read the fields on each call, changing a field after the tuple has been put in a
 * hash set or map changes its hash.
 */
package com.dorravio.base.programming;

import java.io.Serializable;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/** Model class for Tuples
 * 
 * @param <T1> type of the first value
 * @param <T2> type of the second value
 * @param <T3> type of the third value
 */
public class Tuple3<T1, T2, T3> implements Serializable, Comparable<Tuple3> {

	private static final long serialVersionUID = 1L;

	public T1 _1;
	public T2 _2;
	public T3 _3;

	public Tuple3() {
	}

	public Tuple3(T1 _1, T2 _2, T3 _3) {
		this._1 = _1;
		this._2 = _2;
		this._3 = _3;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("_1", _1)
				.append("_2", _2)
				.append("_3", _3)
				.toString();
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Tuple3)) {
			return false;
		}
		Tuple3 castOther = (Tuple3) other;
		return new EqualsBuilder()
				.append(_1, castOther._1)
				.append(_2, castOther._2)
				.append(_3, castOther._3)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(_1)
				.append(_2)
				.append(_3)
				.toHashCode();
	}

	/**
	 * Orders by _1, then _2, then _3. CompareToBuilder sorts null before non-null and casts
	 * non-null values to Comparable.
	 */
	@Override
	public int compareTo(Tuple3 other) {
		return new CompareToBuilder()
				.append(_1, other._1)
				.append(_2, other._2)
				.append(_3, other._3)
				.toComparison();
	}
}
