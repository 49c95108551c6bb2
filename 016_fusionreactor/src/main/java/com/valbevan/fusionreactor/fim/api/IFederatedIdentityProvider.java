package com.valbevan.fusionreactor.fim.api;

import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;

import java.util.Map;

/**
 * A provider of federated identity, offering login and logout UI and its own configuration.
 */
public interface IFederatedIdentityProvider {

   /**
    * The name of this provider.
    */
   public String getName();

   /**
    * The description of this provider.
    */
   public String getDescription();

   /**
    * The ID of the IdentityProvider. This is used to store and display configuration data.
    */
   public String getId();

   /**
    * Determine whether the this provider is properly configured and available.
    */
   public boolean isAvailable();

   /**
    * Get UI that must be displayed to start the login process. This item could be a login page, or a confirmation page.
    */
   public IPageContributor getLoginUI();

   /**
    * Get UI that must be displayed to perform logout.
    */
   public IPageContributor getLogoutUI();

   /**
    * Determine whether the IdentityProvider has any properties that need to be configured.
    */
   public boolean configurable();

   /**
    * Return a configuration page, providing properties associated with this identity provider.
    * 
    * @param user the user.
    * @param pageBuilder the page builder.
    * @param formBuilder the form builder.
    */
   public void getConfiguration( FormSectionBuilder formBuilder, IUser user, PageBuilder pageBuilder );

   /**
    * Method called when configuration for this provider is submitted.
    * 
    * @param page the page data.
    * @param user the user.
    */
   public ResponsePage configure( Map<String, String> page, IUser user );

   /**
    * Return any debugging info. This may be a "null" string if there is no info or an HTML string if the response type is HTML.
    */
   public String getDebugHtml();
}
