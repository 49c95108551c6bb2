package java.mixins.fusionreactor.api.okhttp;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.net.URI;
import java.util.List;
import java.util.Set;

/**
 * Exposes the URI and headers of an OkHttp request (okhttp 3 and 4), for OkHttpCallPointCut.
 */
@ClassMatcher(
        value = "okhttp3/Request",
        interfaceType = OkHttpRequest.IFRRequest.class)
public class OkHttpRequest
{
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpRequest$Proxy$HttpUrl",
                                 newName = "okhttp3/HttpUrl")})
    public URI $fr$getUri()
    {
        final Proxy$HttpUrl url = url();
        return url == null ? null : url.uri();
    }

    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpRequest$Proxy$Headers",
                                 newName = "okhttp3/Headers")})
    public Set<String> $fr$headerNames()
    {
        return headers().names();
    }

    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpRequest$Proxy$Headers",
                                 newName = "okhttp3/Headers")})
    public List<String> $fr$headerValues(final String name)
    {
        return headers().values(name);
    }

    /**
     * Placeholder; calls bind to the request's own url() once the names are remapped.
     */
    public Proxy$HttpUrl url()
    {
        return null;
    }

    /**
     * Placeholder; calls bind to the request's own headers() once the names are remapped.
     */
    public Proxy$Headers headers()
    {
        return null;
    }

    // Stand-ins for the HttpUrl and Headers classes, remapped by name through the mappings above
    public static class Proxy$HttpUrl
    {
        public URI uri()
        {
            return null;
        }
    }

    public static class Proxy$Headers
    {
        public Set<String> names()
        {
            return null;
        }

        public List<String> values(final String name)
        {
            return null;
        }
    }

    /**
     * method() is the request's own.
     */
    public interface IFRRequest
    {
        String method();

        URI $fr$getUri();

        Set<String> $fr$headerNames();

        List<String> $fr$headerValues(String name);
    }
}
