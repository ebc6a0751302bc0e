/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;

/** The profile shown is the request user's own. */
public abstract class AbstractUserProfileAction extends ConfluenceActionSupport {

	private static final long serialVersionUID = 1L;

	protected UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);

	public ConfluenceUser getUser() {
		return getAuthenticatedUser();
	}
}
