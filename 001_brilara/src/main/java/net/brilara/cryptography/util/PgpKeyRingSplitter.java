package net.brilara.cryptography.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A reader that passes on only the ASCII armored key blocks of one type (public or private) of the
 * text it reads, so a file holding both kinds of blocks can be read as a key ring of one kind.
 */
public class PgpKeyRingSplitter extends Reader {

	/**
	 * The kind of key blocks to pass on.
	 */
	public enum EPgpKeyRingSplitterType {
		PUBLIC("PUBLIC KEY BLOCK"), PRIVATE("PRIVATE KEY BLOCK");

		private final String blockName;

		EPgpKeyRingSplitterType(final String blockName) {
			this.blockName = blockName;
		}
	}

	private final BufferedReader reader;
	private final EPgpKeyRingSplitterType type;
	private String buffer = "";
	private int position;
	private boolean inBlock;

	public PgpKeyRingSplitter(final Reader reader, final EPgpKeyRingSplitterType type) {
		this.reader = new BufferedReader(reader);
		this.type = type;
	}

	@Override
	public int read(final char[] cbuf, final int off, final int len) throws IOException {
		// A line outside a wanted block leaves the buffer empty, so lines are read until one is
		// kept; returning 0 here would break the Reader contract.
		while (position >= buffer.length()) {
			if (!nextLine()) {
				return -1;
			}
		}
		final int count = Math.min(len, buffer.length() - position);
		buffer.getChars(position, position + count, cbuf, off);
		position += count;
		return count;
	}

	/**
	 * Reads the next line and keeps it if it belongs to a block of the wanted type.
	 *
	 * @return false at the end of the input
	 */
	private boolean nextLine() throws IOException {
		final String line = reader.readLine();
		if (line == null) {
			return false;
		}
		final String trimmed = line.trim();
		final boolean begins = trimmed.equals("-----BEGIN PGP " + type.blockName + "-----");
		// Keep is decided before inBlock changes, so both the BEGIN and the END line of a wanted
		// block are passed on, along with everything between.
		final boolean keep = inBlock || begins;
		if (begins) {
			inBlock = true;
		} else if (inBlock && trimmed.equals("-----END PGP " + type.blockName + "-----")) {
			inBlock = false;
		}
		// readLine strips the line break, so one "\n" is added back to each kept line; CRLF input
		// comes out with LF endings.
		buffer = keep ? line + "\n" : "";
		position = 0;
		return true;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
