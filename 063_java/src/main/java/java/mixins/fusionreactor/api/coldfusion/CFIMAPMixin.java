package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;

/**
 * Exposes the attributes of ColdFusion's cfimap tag handler to CFIMAPStartTagPointCut. The plain
 * getters are the tag's own; the $fr$ getters read tag fields that have no getter.
 */
@ClassMatcher(
        value = "coldfusion/tagext/net/IMapTag",
        interfaceType = CFIMAPMixin.$fr$ICFIMAPMixin.class)
public class CFIMAPMixin
{
    /**
     * The name of the connection the tag opens or reuses, or null.
     */
    @DynamicFieldGetter("connection")
    public String $fr$getConnectionName()
    {
        return null;
    }

    @DynamicFieldGetter("recurse")
    public boolean $fr$getRecurse()
    {
        return false;
    }

    @DynamicFieldGetter("stoponerror")
    public boolean $fr$getStopOnError()
    {
        return false;
    }

    public interface $fr$ICFIMAPMixin
    {
        String getAction();

        String getName();

        int getPort();

        String getServer();

        String getUsername();

        String getUID();

        String getFolder();

        String getMessagenumber();

        String getNewFolder();

        boolean isGenerateuniquefilenames();

        boolean isUseSSL();

        String $fr$getConnectionName();

        boolean $fr$getRecurse();

        boolean $fr$getStopOnError();
    }
}
