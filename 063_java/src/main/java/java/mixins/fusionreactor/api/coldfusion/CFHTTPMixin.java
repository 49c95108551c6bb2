package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;

/**
 * Exposes the attributes of ColdFusion's cfhttp tag handler to CFHTTPEndTagPointCut. The plain
 * getters are the tag's own; the $fr$ getters read tag fields that have no getter.
 */
@ClassMatcher(
        value = "coldfusion/tagext/net/HttpTag",
        interfaceType = CFHTTPMixin.$fr$ICFHTTPMixin.class)
public class CFHTTPMixin
{
    @DynamicFieldGetter("queryString")
    public Object $fr$getQueryString()
    {
        return null;
    }

    @DynamicFieldGetter("timeout")
    public Object $fr$getTimeout()
    {
        return null;
    }

    @DynamicFieldGetter("result")
    public Object $fr$getResult()
    {
        return null;
    }

    @DynamicFieldGetter("getAsBinary")
    public Object $fr$getAsBinary()
    {
        return null;
    }

    public interface $fr$ICFHTTPMixin
    {
        String getUrl();

        String getMethod();

        String getCharset();

        String getCompression();

        int getPort();

        String getProxyserver();

        int getProxyport();

        boolean getRedirect();

        boolean getResolveurl();

        boolean getThrowonerror();

        String getUseragent();

        String getUsername();

        Object $fr$getQueryString();

        Object $fr$getTimeout();

        Object $fr$getResult();

        Object $fr$getAsBinary();
    }
}
