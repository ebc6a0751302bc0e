package net.brilara.cryptography.mail.visitor;

import java.io.ByteArrayOutputStream;

import javax.mail.internet.MimeMessage;

/**
 * A visitor that may change the visited message. If the message was marked as changed, its changes are saved after
 * visiting.
 *
 */
public class ManipulateMessageVisitor extends ContentTypeVisitor {
	
	private boolean changed;
	
	@Override
	public void visit(MimeMessage msg) throws Exception {
		// Changes made by handlers are only written back by saveChanges once the whole tree has
		// been visited.
		super.visit(msg);
		if (isChanged()) {
			msg.saveChanges();
			// Serialising the whole message costs time and memory, so it is only done when trace
			// logging is on.
			if (getLog().isTraceEnabled()) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				msg.writeTo(baos);
				getLog().trace("Message changed. Final email:\n{}\n", baos.toString());
			}
		}
	}
	
	@Override
	protected void reset() {
		super.reset();
		// The flag must be cleared per message so one reused instance does not save a message that
		// was never touched.
		setChanged(false);
	}
	
	public boolean isChanged() {
		return changed;
	}
	
	protected void setChanged(final boolean changed) {
		this.changed = changed;
	}
	
}
