/*
 * Holds a claim name with either one string value or a list of values. Each constructor sets one
 * form and leaves the other null, and isNull and isScalar read back which form was set.
 */
package com.dalsalor.u6.client;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A named JWT claim holding one value or a list of values
 *
 */
public class Claim {

	private final String name;
	private final String value;
	private final List<String> values;

	public Claim(final String name, @Nullable final String value) {
		this.name = name;
		this.value = value;
		this.values = null;
	}

	public Claim(final String name, @Nullable final List<String> values) {
		this.name = name;
		this.value = null;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public List<String> getValues() {
		return values;
	}

	/**
	 * True only when both forms are null, so a claim built with an empty list is not null.
	 */
	public boolean isNull() {
		return value == null && values == null;
	}

	/**
	 * Only the list is checked, so a claim built from a null list also counts as scalar.
	 */
	public boolean isScalar() {
		return values == null;
	}
}
