/*
 * OSGi component contributing a logout page: its command expires the authorization cookie and sets
 * the page output to a redirect to the login command. The cookie name comes from the configured
 * instance name, so the configuration reference must be bound before doCommand or getCookieName
 * runs. The bind and unbind methods hold the two mandatory service references.
 */
package com.valbevan.fusionreactor.fim.legacy;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;
import com.valbevan.fusionreactor.security.IUserManager;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

/**
 * Page to log the user out of the FusionReactor session.
 */
@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class LogoutPage extends PageContributorImpl {

    /**
     * Used both as the page URL id and as the value published in getDictionary, so the two stay in
     * step.
     */
    private static final String PAGE_ID = "logout";

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IUserManager userManager;

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private IConfiguration configuration;

    @Override
    protected String getRequiredLicenceLevel() {
        return "noLicense";
    }

    @Override
    protected String getRequiredUserLevel() {
        return "none";
    }

    @Override
    protected String getPageUrlId() {
        return PAGE_ID;
    }

    @Override
    public void doCommand() throws Exception {
        // expire the authorization cookie and send the user back to the login page
        responseHeaders = new HashMap<>();
        // Max-Age=0 makes the browser drop the cookie at once, and Path=/ must match the path it
        // was set with or the browser keeps the old cookie.
        responseHeaders.put( "Set-Cookie", this.getCookieName() + "=UNAUTH;Path=/;Max-Age=0" );

        this.setPageString( Link.redirectCommand( Link.reactorCommand( "login" ) ) );
    }

    @Override
    public Dictionary<String, Object> getDictionary() {
        Dictionary<String, Object> dictionary = new Hashtable<>();
        dictionary.put( "__fim_legacy_page", PAGE_ID );
        return dictionary;
    }

    public final String getCookieName() {
        // For a configured name "MyServer" this gives FusionReactorAuthorization.myserver, so
        // names differing only in case share one cookie.
        return "FusionReactorAuthorization." + configuration.getStringValue( "name" ).toLowerCase();
    }

    @SuppressWarnings( "unused" )
    protected void bindUserManager( IUserManager userManager ) {
        this.userManager = userManager;
    }

    @SuppressWarnings( "unused" )
    protected void unbindUserManager( IUserManager userManager ) {
        // Clears the field only if the unbound service is the one held, so a late unbind of an old
        // service keeps a newer binding.
        if ( this.userManager == userManager ) {
            this.userManager = null;
        }
    }

    @SuppressWarnings( "unused" )
    protected void bindConfiguration( IConfiguration configuration ) {
        this.configuration = configuration;
    }

    @SuppressWarnings( "unused" )
    protected void unbindConfiguration( IConfiguration configuration ) {
        // Same guard as unbindUserManager.
        if ( this.configuration == configuration ) {
            this.configuration = null;
        }
    }


}
