package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * Exposes the attributes of ColdFusion's cfpop tag handler to CFPOPStartTagPointCut. The tag
 * already has these getters, so the mixin only adds the interface; isUseSSL is missing from older
 * servers, and the pointcut catches the failure of calling it there.
 */
@ClassMatcher(
        value = "coldfusion/tagext/net/PopTag",
        interfaceType = CFPOPMixin.$fr$ICFPOPMixin.class)
public class CFPOPMixin
{
    public interface $fr$ICFPOPMixin
    {
        String getAction();

        String getName();

        int getPort();

        String getServer();

        String getUsername();

        String getUID();

        String getMessagenumber();

        boolean isGenerateuniquefilenames();

        boolean isUseSSL();
    }
}
