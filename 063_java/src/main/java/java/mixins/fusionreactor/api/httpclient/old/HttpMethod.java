package java.mixins.fusionreactor.api.httpclient.old;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Exposes the URI, name, status, headers and response body of a Commons HttpClient 3 method.
 */
@ClassMatcher(
        implementz = "org/apache/commons/httpclient/HttpMethod",
        packageRestraint = "org/apache/commons/httpclient/",
        interfaceType = HttpMethod.IFRHttpMethod.class)
public class HttpMethod
{
    /**
     * The URI of the method, as an org.apache.commons.httpclient.URI (see the URI mixin).
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpMethod$Proxy$URI",
                                 newName = "org/apache/commons/httpclient/URI")})
    public Object $fr$getURI()
    {
        return getURI();
    }

    /**
     * The request headers, as org.apache.commons.httpclient.Header objects.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpMethod$Proxy$Header",
                                 newName = "org/apache/commons/httpclient/Header")})
    public Object[] $fr$getRequestHeaders()
    {
        return getRequestHeaders();
    }

    /**
     * The response headers, as org.apache.commons.httpclient.Header objects.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpMethod$Proxy$Header",
                                 newName = "org/apache/commons/httpclient/Header")})
    public Object[] $fr$getResponseHeaders()
    {
        return getResponseHeaders();
    }

    /**
     * Placeholder; calls bind to the method's own getURI() once the names are remapped.
     */
    public Proxy$URI getURI()
    {
        return null;
    }

    /**
     * Placeholder; calls bind to the method's own getRequestHeaders() once the names are remapped.
     */
    public Proxy$Header[] getRequestHeaders()
    {
        return null;
    }

    /**
     * Placeholder; calls bind to the method's own getResponseHeaders() once the names are
     * remapped.
     */
    public Proxy$Header[] getResponseHeaders()
    {
        return null;
    }

    // Stand-ins for the URI and Header classes, remapped by name through the mappings above
    public static class Proxy$URI
    {
    }

    public static class Proxy$Header
    {
    }

    /**
     * getName, getStatusCode and getResponseBody are the method's own (getResponseBody declares
     * IOException, which the callers catch as any other failure).
     */
    public interface IFRHttpMethod
    {
        Object $fr$getURI();

        Object[] $fr$getRequestHeaders();

        Object[] $fr$getResponseHeaders();

        String getName();

        int getStatusCode();

        byte[] getResponseBody();
    }
}
