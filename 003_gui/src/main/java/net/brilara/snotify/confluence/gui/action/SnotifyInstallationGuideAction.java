/*
 * Renders the installation guide page: the default entry point delegates to doSuccess, which
 * returns SUCCESS without reading any input or settings.
 */
package net.brilara.snotify.confluence.gui.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class SnotifyInstallationGuideAction extends ConfluenceActionSupport {

    private static final long serialVersionUID = 7236836430568902477L;

    public String doSuccess() {
        return SUCCESS;
    }

    /* (non-Javadoc)
     * @see com.atlassian.confluence.core.ConfluenceActionSupport#doDefault()
     */
    @Override
    public String doDefault() throws Exception {
        return doSuccess();
    }

}
