/*
 * Forwards a request whose URI begins with a plugin's bundle symbolic name to that plugin's UX
 * page, then writes the page's content type and body, or a 404 message when no plugin has that
 * name.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.licensing.LicenseException;
import com.valbevan.fusionreactor.plugin.caps.IUxContributor;
import com.valbevan.fusionreactor.plugin.impl.PluginManager;
import com.valbevan.fusionreactor.plugin.ux.IUxPage;

public class FPluginRedir extends AbstractCommand {

    @Override
    public void doCommand(Object[] params) throws InsufficientPrivilegeException, LicenseException {
        // Find out the plugin ID.
        String bundle = getUri().substring(1, getUri().indexOf('/',1));
        // For a URI "/my.bundle/a/b" the line above yields bundle "my.bundle" and this one the
        // path "/a/b", leading slash kept; the URI needs a slash after its first character, or
        // indexOf gives -1 and substring throws.
        String path = getUri().substring( getUri().indexOf( '/', 1) );
        // The found plugin is cast, so it must implement IUxContributor.
        IUxContributor contributorPlugin = (IUxContributor) PluginManager.instance().findByBundleSymbolicName( bundle );

        if( contributorPlugin == null ) {
            doErrorPage();
        }
        else {
            IUxPage returnPage  = contributorPlugin.getPage( parameters, requestHeaders, user.getLogin(), path, method );
            setMimeType( returnPage.getContentType() );
            write( returnPage.getContent() );
        }
    }

    private void doErrorPage(  ) {
        write( "<b>404:  The plugin which originated this call could not be located.</b>" );
    }
}
