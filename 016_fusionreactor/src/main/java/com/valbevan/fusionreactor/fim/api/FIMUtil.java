package com.valbevan.fusionreactor.fim.api;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.helper.Link;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * Static helpers shared by identity providers for finishing a login and for building the provider
 * selector.
 */
public class FIMUtil {

   /**
    * Perform required actions following successful authentication. - Set cookie value - Redirect user to previous page (or home page)
    *
    * @param requestHeaders Request headers - used to detect ESP environment.
    * @param responseHeaders The response headers.
    * @param parameters The request parameters.
    * @param cookieName The name of the cookie to be set.
    * @param cookieValue The user-unique value for the cookie.
    * @param context ComponentContext.
    */
   public static String performLoginActions( Map requestHeaders, Map responseHeaders, Map parameters, String cookieName, String cookieValue,
                                             ComponentContext context ) {
      // Tells caches not to store the Set-Cookie header of this response.
      responseHeaders.put( "Cache-Control", "no-cache=\"set-cookie\"" );

      // Only set the cookie directly when the request carries no EDS id header.
      if( !requestHeaders.containsKey( "x-fusionreactor-eds-id" ) ) {
         responseHeaders.put( "Set-Cookie", cookieName + "=" + cookieValue + ";Path=/;HttpOnly" );
      }

      Object referer = parameters.get( "referer" );
      IODLicenseService service = FIMUtil.findService( IODLicenseService.class, context.getBundleContext() );
      String redirect;
      // An unlicensed instance always lands on the about page, whatever the referer; the referer
      // is honoured only once licensed.
      if( !service.isLicensed() ) {
         redirect = Link.reactorCommand( "about", "&inital=true" );
      } else {
         if( referer != null ) {
            redirect = determineRefererRedirect( referer );
         } else {
            redirect = Link.reactorCommand( "home" );
         }
      }
      return Link.redirectCommand( redirect );
   }

   /**
    * Work out where we need to send the user to.
    *
    * @param referer the referring page
    */
   public static String determineRefererRedirect( Object referer ) {
      // String.valueOf accepts any object; a null referer becomes "null", which has no "?", so the
      // user goes home.
      String refererStr = String.valueOf( referer );
      if( !refererStr.contains( "?" ) ) {
         return Link.reactorCommand( "home" );
      }

      refererStr = refererStr.substring( refererStr.indexOf( "?" ) );
      // if this contains a `login` or `logout` don't redirect there as
      // it will log the user out again.
      if( refererStr.contains( "p=login" ) || refererStr.contains( "p=logout" ) ) {
         return Link.reactorCommand( "home" );
      }
      return refererStr;
   }

   /**
    * Builds the same name as UserManager.getCookieName; the two must match or the cookie set at
    * login is not found on later requests.
    */
   public static final String getCookieName( IConfiguration configuration ) {
      return "FusionReactorAuthorization." + configuration.getStringValue( "name" ).toLowerCase();
   }

   public static String getFIMDropDownOptions( IFederatedIdentityManager fim, Map requestParameters ) {
      // A provider id in the request picks the selection, otherwise the current provider. Per the
      // interface, an unknown id also falls back to the current provider.
      IFederatedIdentityProvider selectedProvider = requestParameters.containsKey( "provider" ) ? fim.getProvider( (String) requestParameters.get( "provider" ) )
                                                                                                : fim.getProvider();

      StringBuilder sb = new StringBuilder();
      for( IFederatedIdentityProvider provider : fim.getProviders() ) {
         if( !provider.isAvailable() ) {
            continue;
         }
         sb.append( "<option value='" ).append( provider.getId() ).append( '\'' );

         // Compared by reference, so only the very instance returned by getProvider is marked
         // selected.
         if( provider == selectedProvider ) {
            sb.append( " selected" );
         }
         sb.append( ">" ).append( provider.getName() ).append( "</option>" );
      }
      return sb.toString();
   }

   private static Map<Class, Object> cache = new HashMap<Class, Object>();

   /**
    * Once a service is found it is cached by class and never looked up again. A null context or a
    * missing service returns whatever is cached, possibly null.
    */
   public static <T> T findService( Class classToFind, BundleContext context ) {
      if( cache.get( classToFind ) == null && context != null ) {
         ServiceReference sr = context.getServiceReference( classToFind.getName() );
         if( sr != null ) {
            cache.put( classToFind, context.getService( sr ) );
         }
      }
      return (T) cache.get( classToFind );
   }
}
