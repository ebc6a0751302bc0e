/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.jira.web.action;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;

import webwork.action.ActionSupport;
import webwork.action.CommandDriven;
import webwork.action.ServletActionContext;

/** A command-driven webwork 1 action ({@code do<Command>}) that sees the request, its user and its response. */
public class JiraWebActionSupport extends ActionSupport implements CommandDriven {

	private static final long serialVersionUID = 1L;

	public ApplicationUser getLoggedInUser() {
		return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
	}

	public HttpServletRequest getHttpRequest() {
		return ServletActionContext.getRequest();
	}

	/** Sends a redirect to the URL and returns {@code "none"}, so no view is rendered. */
	public String getRedirect(final String url) {
		try {
			ServletActionContext.getResponse().sendRedirect(url);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return NONE;
	}
}
