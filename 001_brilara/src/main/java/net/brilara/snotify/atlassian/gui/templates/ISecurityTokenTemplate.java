package net.brilara.snotify.atlassian.gui.templates;

/**
 * Template providing the Atlassian Security Token.
 */
public interface ISecurityTokenTemplate {
    /**
     * @return atlassian security token
     */
    String getSecurityToken();

    /**
     * @return name of the security token
     */
    String getTokenName();
}
