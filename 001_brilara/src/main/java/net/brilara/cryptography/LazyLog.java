package net.brilara.cryptography;

import java.util.function.Supplier;

/**
 * A log argument that is computed only when the logger writes it, through {@link #toString()}.
 */
public class LazyLog {

	private final Supplier<?> supplier;

	public LazyLog(final Supplier<?> supplier) {
		this.supplier = supplier;
	}

	@Override
	public String toString() {
		// The supplier runs again on every call and nothing is cached; a null result prints as
		// "null".
		return String.valueOf(supplier.get());
	}
}
