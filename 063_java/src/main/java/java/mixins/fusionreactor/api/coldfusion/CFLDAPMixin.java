package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * Exposes the attributes of ColdFusion's cfldap tag handler to CFLDAPStartTagPointCut. The tag
 * already has these getters, so the mixin only adds the interface; getUseTLS is missing from older
 * servers, and the pointcut catches the failure of calling it there.
 */
@ClassMatcher(
        value = "coldfusion/tagext/net/LdapTag",
        interfaceType = CFLDAPMixin.$fr$ICFLDAPMixin.class)
public class CFLDAPMixin
{
    public interface $fr$ICFLDAPMixin
    {
        String getAction();

        String getAttributes();

        String getDn();

        String getModifytype();

        String getName();

        int getPort();

        String getServer();

        String getUserName();

        String getRebind();

        int getReferral();

        String getReturnAsBinary();

        String getSort();

        String getScope();

        boolean getUseTLS();
    }
}
