package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Exposes the status, entity and headers of an HttpClient response. The headers come from the
 * HttpMessage mixin, which every response also takes.
 */
@ClassMatcher(
        implementz = "org/apache/http/HttpResponse",
        packageRestraint = "org/apache/http/",
        interfaceType = HttpResponse.IFRHttpResponse.class)
public class HttpResponse
{
    /**
     * The status code of the status line, or null if the response has none.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$StatusLine",
                                 newName = "org/apache/http/StatusLine")})
    public Integer $fr$getStatusCode()
    {
        final Proxy$StatusLine statusLine = getStatusLine();
        return statusLine == null ? null : Integer.valueOf(statusLine.getStatusCode());
    }

    /**
     * The response's entity, or null if it has none.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$HttpEntity",
                                 newName = "org/apache/http/HttpEntity")})
    public Object $fr$getEntity()
    {
        return getEntity();
    }

    /**
     * The response's entity, or null if it has none.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$HttpEntity",
                                 newName = "org/apache/http/HttpEntity")})
    public Object $fr$getHttpEntityObject()
    {
        return getEntity();
    }

    /**
     * The first header of the given name, or null.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$Header",
                                 newName = "org/apache/http/Header")})
    public Object $fr$getFirstHeader(final String name)
    {
        return getFirstHeader(name);
    }

    /**
     * The Content-Type header of the response, else the content type of its entity, else null.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$HttpEntity",
                                 newName = "org/apache/http/HttpEntity"),
                        @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpResponse$Proxy$Header",
                                 newName = "org/apache/http/Header")})
    public String $fr$getContentTypeString()
    {
        final Proxy$Header header = getFirstHeader("Content-Type");
        if (header != null)
        {
            return header.getValue();
        }
        final Proxy$HttpEntity entity = getEntity();
        if (entity != null)
        {
            final Proxy$Header contentType = entity.getContentType();
            if (contentType != null)
            {
                return contentType.getValue();
            }
        }
        return null;
    }

    /**
     * Placeholder; calls bind to the response's own getStatusLine() once the names are remapped.
     */
    public Proxy$StatusLine getStatusLine()
    {
        return null;
    }

    /**
     * Placeholder; calls bind to the response's own getEntity() once the names are remapped.
     */
    public Proxy$HttpEntity getEntity()
    {
        return null;
    }

    /**
     * Placeholder; calls bind to the response's own getFirstHeader(String) once the names are
     * remapped.
     */
    public Proxy$Header getFirstHeader(final String name)
    {
        return null;
    }

    // Stand-ins for the HttpCore types, remapped by name through the mappings above
    public interface Proxy$StatusLine
    {
        int getStatusCode();
    }

    public interface Proxy$Header
    {
        String getValue();
    }

    public interface Proxy$HttpEntity
    {
        Proxy$Header getContentType();
    }

    /**
     * The interface the first HttpClient pointcuts use.
     */
    public interface FRHttpClientResponse
    {
        Integer $fr$getStatusCode();

        Object $fr$getHttpEntityObject();

        String $fr$getContentTypeString();
    }

    /**
     * A response is tracked like a request that carries a body, and has the message headers.
     */
    public interface IFRHttpResponse extends FRHttpClientResponse, HttpMessage.IFRHttpMessage,
            HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest
    {
    }
}
