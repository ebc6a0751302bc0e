package net.brilara.cryptography.version;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The numeric part of a version ("7.21.0", "2.1.0 (build time)", "8.9.1-SNAPSHOT") as major, minor and patch number;
 * anything after it is ignored. A missing or unreadable version has no numbers and equals only another such version.
 */
public class NormalizedVersion implements IVersion {

	/**
	 * Only the leading digits count, after optional whitespace. "7.21" reads as 7.21.0, while
	 * "v7.21" has no numbers.
	 */
	private static final Pattern NUMBERS = Pattern.compile("^\\s*(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

	private final int[] numbers;

	public NormalizedVersion(final String version) {
		final Matcher matcher = NUMBERS.matcher(version == null ? "" : version);
		if (matcher.find()) {
			// A number beyond the int range, e.g. "9999999999", makes parseInt throw
			// NumberFormatException.
			numbers = new int[] { parse(matcher.group(1)), parse(matcher.group(2)), parse(matcher.group(3)) };
		} else {
			numbers = null;
		}
	}

	public NormalizedVersion(final IVersion version) {
		this(version == null ? null : version.getVersion());
	}

	public NormalizedVersion(final int major, final int minor) {
		numbers = new int[] { major, minor, 0 };
	}

	private static int parse(final String number) {
		return number == null ? 0 : Integer.parseInt(number);
	}

	/**
	 * A missing version is lower than every other one.
	 */
	public boolean isLowerThan(final NormalizedVersion other) {
		return compareTo(other) < 0;
	}

	private int compareTo(final NormalizedVersion other) {
		// A null other throws NullPointerException here.
		if (numbers == null || other.numbers == null) {
			return numbers == null ? (other.numbers == null ? 0 : -1) : 1;
		}
		// This compares numerically, element by element, so 1.10.0 is higher than 1.9.0.
		return Arrays.compare(numbers, other.numbers);
	}

	@Override
	public String getVersion() {
		return numbers == null ? null : numbers[0] + "." + numbers[1] + "." + numbers[2];
	}

	@Override
	public boolean match(final String version) {
		// "<N/A>" has no digits, so a missing FullVersion normalizes to a missing version.
		return equals(new NormalizedVersion(version));
	}

	@Override
	public boolean match(final IVersion version) {
		return equals(new NormalizedVersion(version));
	}

	@Override
	public boolean equals(final Object obj) {
		// Arrays.equals treats two null arrays as equal, which makes missing versions equal each
		// other.
		return obj instanceof NormalizedVersion && Arrays.equals(numbers, ((NormalizedVersion) obj).numbers);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(numbers);
	}

	@Override
	public String toString() {
		return numbers == null ? FullVersion.NOT_AVAILABLE : getVersion();
	}
}
