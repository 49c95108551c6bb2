package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Exposes the entity and headers of an HttpClient request that carries a body.
 */
@ClassMatcher(
        implementz = "org/apache/http/HttpEntityEnclosingRequest",
        packageRestraint = "org/apache/http/",
        interfaceType = HttpEntityEnclosingRequest.IFRHttpEntityEnclosingRequest.class)
public class HttpEntityEnclosingRequest
{
    /**
     * The request's entity, or null if it has none.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpEntityEnclosingRequest$Proxy$HttpEntity",
                                 newName = "org/apache/http/HttpEntity")})
    public Object $fr$getEntity()
    {
        return getEntity();
    }

    /**
     * The first header of the given name, or null.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpEntityEnclosingRequest$Proxy$Header",
                                 newName = "org/apache/http/Header")})
    public Object $fr$getFirstHeader(final String name)
    {
        return getFirstHeader(name);
    }

    /**
     * Placeholder; calls bind to the request's own getEntity() once the names are remapped.
     */
    public Proxy$HttpEntity getEntity()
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

    // Stand-ins for HttpEntity and Header, remapped by name through the mappings above
    public interface Proxy$HttpEntity
    {
    }

    public interface Proxy$Header
    {
    }

    /**
     * Also implemented by responses (see HttpResponse), so request and response bodies are
     * tracked the same way.
     */
    public interface IFRHttpEntityEnclosingRequest
    {
        Object $fr$getEntity();

        Object $fr$getFirstHeader(String name);
    }
}
