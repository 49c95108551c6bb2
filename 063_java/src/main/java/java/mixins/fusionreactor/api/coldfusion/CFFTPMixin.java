package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * Exposes the attributes of ColdFusion's cfftp tag handler to CFFTPStartTagPointCut. The tag
 * already has these getters, so the mixin only adds the interface; getSystemType is missing from
 * older servers, and the pointcut catches the failure of calling it there.
 */
@ClassMatcher(
        value = "coldfusion/tagext/net/FtpTag",
        interfaceType = CFFTPMixin.$fr$ICFFPTMixin.class)
public class CFFTPMixin
{
    /**
     * The interface CFFTPStartTagPointCut casts the tag to (the name keeps its historical
     * spelling).
     */
    public interface $fr$ICFFPTMixin
    {
        int getPort();

        String getConnection();

        String getServer();

        String getAction();

        String getDirectory();

        String getRemotefile();

        String getLocalfile();

        String getActionParam();

        String getItem();

        String getKey();

        String getName();

        String getNew();

        boolean getPassive();

        int getTimeout();

        String getTransfermode();

        String getUsername();

        boolean isFailifexists();

        String getSystemType();
    }
}
