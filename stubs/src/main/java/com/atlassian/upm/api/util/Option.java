/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/**
 * Only these five members exist here; UPM's Option has more, such as getOrElse.
 */
public final class Option<T> {

	private static final Option<?> NONE = new Option<>(null);

	private final T value;

	private Option(final T value) {
		this.value = value;
	}

	public static <T> Option<T> some(final T value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		return new Option<>(value);
	}

	@SuppressWarnings("unchecked")
	public static <T> Option<T> none() {
		return (Option<T>) NONE;
	}

	public static <T> Option<T> option(final T value) {
		return value == null ? none() : some(value);
	}

	public boolean isDefined() {
		return value != null;
	}

	public T get() {
		if (value == null) {
			throw new NoSuchElementException("none");
		}
		return value;
	}
}
