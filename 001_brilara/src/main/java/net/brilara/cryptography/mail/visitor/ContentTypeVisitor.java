/*
 * Filters the traversal of MimeMessageVisitor by MIME type. The superclass first descends into
 * each part or multipart, and then the part goes to a handle hook if its type matches the
 * configured pattern. Children are therefore handled before the part that contains them.
 * Subclasses override the no-op hooks.
 */
package net.brilara.cryptography.mail.visitor;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

/**
 * This visitor only handles mail parts matching a given {@link ContentType}. All other mail parts are ignored.
 *
 */
public class ContentTypeVisitor extends MimeMessageVisitor {
	
	private String contentType;
	
	@Override
	public void visit(MimePart part) throws Exception {
		super.visit(part);
		final ContentType contentType = new ContentType(part.getContentType());
		getLog().trace("Part Content Type: {}", contentType);
		if (isRelevant(contentType)) {
			handlePart(part);
		}
	}
	
	@Override
	public void visit(MimeMultipart multipart) throws Exception {
		super.visit(multipart);
		final ContentType contentType = new ContentType(multipart.getContentType());
		getLog().trace("Multipart Content Type: {}", contentType);
		if (isRelevant(contentType)) {
			handleMultipart(multipart);
		}
	}
	
	protected boolean isRelevant(final ContentType contentType) {
		return getContentType() == null || contentType.match(getContentType());
	}
	
	protected void handleMultipart(final MimeMultipart multipart) throws Exception {
		// do nothing by default
	}
	
	protected void handlePart(final MimePart part) throws Exception {
		// do nothing by default
	}
	
	protected String getContentType() {
		return contentType;
	}
	
	protected void setContentType(final String contentType) {
		this.contentType = contentType;
	}
	
}
