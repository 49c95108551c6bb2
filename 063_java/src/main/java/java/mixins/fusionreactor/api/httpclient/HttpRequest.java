package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Exposes the request line, entity and content type of an HttpClient request.
 */
@ClassMatcher(
        implementz = "org/apache/http/HttpRequest",
        packageRestraint = "org/apache/http/",
        interfaceType = HttpRequest.IFRHttpRequest.class)
public class HttpRequest
{
    /**
     * The URI of the request line, as sent; it may be relative.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpRequest$Proxy$RequestLine",
                                 newName = "org/apache/http/RequestLine")})
    public String $fr$getUri()
    {
        return getRequestLine().getUri();
    }

    /**
     * The method of the request line, for example "POST".
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpRequest$Proxy$RequestLine",
                                 newName = "org/apache/http/RequestLine")})
    public String $fr$getMethod()
    {
        return getRequestLine().getMethod();
    }

    /**
     * The entity of a request that carries one, otherwise null.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpRequest$Proxy$HttpEntityEnclosingRequest",
                                 newName = "org/apache/http/HttpEntityEnclosingRequest"),
                        @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpRequest$Proxy$HttpEntity",
                                 newName = "org/apache/http/HttpEntity")})
    public Object $fr$getHttpEntityObject()
    {
        final Object self = this;
        if (self instanceof Proxy$HttpEntityEnclosingRequest)
        {
            return ((Proxy$HttpEntityEnclosingRequest) self).getEntity();
        }
        return null;
    }

    /**
     * The Content-Type header of the request, else the content type of its entity, else null.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpRequest$Proxy$HttpEntityEnclosingRequest",
                                 newName = "org/apache/http/HttpEntityEnclosingRequest"),
                        @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpRequest$Proxy$HttpEntity",
                                 newName = "org/apache/http/HttpEntity"),
                        @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpRequest$Proxy$Header",
                                 newName = "org/apache/http/Header")})
    public String $fr$getContentTypeString()
    {
        final Proxy$Header header = getFirstHeader("Content-Type");
        if (header != null)
        {
            return header.getValue();
        }
        final Object self = this;
        if (self instanceof Proxy$HttpEntityEnclosingRequest)
        {
            final Proxy$HttpEntity entity = ((Proxy$HttpEntityEnclosingRequest) self).getEntity();
            if (entity != null)
            {
                final Proxy$Header contentType = entity.getContentType();
                if (contentType != null)
                {
                    return contentType.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Placeholder; calls bind to the request's own getRequestLine() once the names are remapped.
     */
    public Proxy$RequestLine getRequestLine()
    {
        return null;
    }

    /**
     * Placeholder; calls bind to the request's own getFirstHeader(String) once the names are
     * remapped.
     */
    public Proxy$Header getFirstHeader(final String name)
    {
        return null;
    }

    // Stand-ins for the HttpCore types, remapped by name through the mappings above
    public interface Proxy$RequestLine
    {
        String getMethod();

        String getUri();
    }

    public interface Proxy$Header
    {
        String getValue();
    }

    public interface Proxy$HttpEntity
    {
        Proxy$Header getContentType();
    }

    public interface Proxy$HttpEntityEnclosingRequest
    {
        Proxy$HttpEntity getEntity();
    }

    /**
     * The interface the first HttpClient pointcuts use.
     */
    public interface FRHttpClientRequest
    {
        Object $fr$getHttpEntityObject();

        String $fr$getContentTypeString();
    }

    public interface IFRHttpRequest extends FRHttpClientRequest
    {
        String $fr$getUri();

        String $fr$getMethod();
    }
}
