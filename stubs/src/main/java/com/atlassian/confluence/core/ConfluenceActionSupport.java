/* Stand-in for the Atlassian host API: only the members the plugins call, working in memory. */
package com.atlassian.confluence.core;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.sal.api.component.ComponentLocator;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionSupport;

/** The request user from {@link AuthenticatedUserThreadLocal}; texts from the {@link I18NBean} in {@link ComponentLocator}. */
public class ConfluenceActionSupport extends ActionSupport {

	private static final long serialVersionUID = 1L;

	public ConfluenceUser getAuthenticatedUser() {
		return AuthenticatedUserThreadLocal.get();
	}

	public HttpServletRequest getCurrentRequest() {
		return ServletActionContext.getRequest();
	}

	public I18NBean getI18n() {
		return ComponentLocator.getComponent(I18NBean.class);
	}

	public ResourceBundle getDefaultResourceBundle() {
		return getI18n().getResourceBundle();
	}

	@Override
	public String getText(final String key) {
		return getI18n().getText(key);
	}

	@Override
	public String getText(final String key, final String[] args) {
		return getI18n().getText(key, args);
	}
}
