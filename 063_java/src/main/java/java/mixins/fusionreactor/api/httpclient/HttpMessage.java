package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Exposes the headers of an HttpClient request or response.
 */
@ClassMatcher(
        implementz = "org/apache/http/HttpMessage",
        packageRestraint = "org/apache/http/",
        interfaceType = HttpMessage.IFRHttpMessage.class)
public class HttpMessage
{
    /**
     * The message's headers, as org.apache.http.Header objects.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpMessage$Proxy$Header",
                                 newName = "org/apache/http/Header")})
    public Object[] $fr$getAllHeaders()
    {
        return getAllHeaders();
    }

    /**
     * Placeholder; calls bind to the message's own getAllHeaders() once the names are remapped.
     */
    public Proxy$Header[] getAllHeaders()
    {
        return null;
    }

    // Stand-in for the Header type, remapped by name through the mapping above
    public interface Proxy$Header
    {
    }

    public interface IFRHttpMessage
    {
        Object[] $fr$getAllHeaders();
    }
}
