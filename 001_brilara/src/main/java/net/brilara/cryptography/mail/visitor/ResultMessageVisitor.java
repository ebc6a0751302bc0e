package net.brilara.cryptography.mail.visitor;

/**
 * A visitor that collects one result while it walks a message; each new message starts again
 * from the default result.
 *
 * @param <T> the type of the result
 */
public class ResultMessageVisitor<T> extends ContentTypeVisitor {

	private final T defaultResult;
	private T result;

	public ResultMessageVisitor() {
		this(null);
	}

	public ResultMessageVisitor(final T defaultResult) {
		this.defaultResult = defaultResult;
		this.result = defaultResult;
	}

	@Override
	protected void reset() {
		super.reset();
		// Every reset restores the default, so a result never carries over to the next message.
		// The same default object is reused, not copied.
		result = defaultResult;
	}

	public T getResult() {
		return result;
	}

	protected void setResult(final T result) {
		this.result = result;
	}

	protected T getDefaultResult() {
		return defaultResult;
	}
}
