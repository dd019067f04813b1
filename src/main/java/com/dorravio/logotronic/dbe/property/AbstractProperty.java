/*
 * Gives a named value stored as a string typed Property views. Subclasses supply the raw read and
 * write through _get and _set. The views returned by ofString and ofLocalDate call these on every
 * access.
 */
package com.dorravio.logotronic.dbe.property;

import com.dorravio.util.Utils;

import java.time.LocalDate;

public abstract class AbstractProperty {
	protected String name;

	public AbstractProperty(String name) {
		this.name = name;
	}


	protected abstract String _get();


	protected abstract void _set(String value);


	public Property<String> ofString() {
		return new Property<String>() {
			@Override
			public String get() {
				return _get();
			}

			@Override
			public void set(String value) {
				_set(value);
			}
		};
	}


	public Property<LocalDate> ofLocalDate() {
		return new Property<LocalDate>() {
			@Override
			public LocalDate get() {
				var v = _get();
				// A stored null stays null and is not handed to the Utils conversion.
				return v == null ? null : Utils.toLocalDate(v);
			}

			@Override
			public void set(LocalDate value) {
				_set(value == null ? null : Utils.ofLocalDate(value));
			}
		};
	}

}
