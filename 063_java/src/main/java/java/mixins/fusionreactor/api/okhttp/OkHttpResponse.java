package java.mixins.fusionreactor.api.okhttp;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.mixins.fusionreactor.api.JsonDataTrackerUtils;
import java.util.List;
import java.util.Set;

/**
 * Exposes the status, headers and JSON body of an OkHttp response (okhttp 3 and 4), for the OkHttp
 * pointcuts. The body is read from a copy, so the application still reads all of it.
 */
@ClassMatcher(
        value = "okhttp3/Response",
        interfaceType = OkHttpResponse.IFRResponse.class)
public class OkHttpResponse
{
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpResponse$Proxy$Headers",
                                 newName = "okhttp3/Headers")})
    public Set<String> $fr$headerNames()
    {
        return headers().names();
    }

    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpResponse$Proxy$Headers",
                                 newName = "okhttp3/Headers")})
    public List<String> $fr$headerValues(final String name)
    {
        return headers().values(name);
    }

    /**
     * The media type of the body, an okhttp3.MediaType, or null.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpResponse$Proxy$ResponseBody",
                                 newName = "okhttp3/ResponseBody"),
                        @Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpResponse$Proxy$MediaType",
                                 newName = "okhttp3/MediaType")})
    public Object $fr$getContentType()
    {
        final Proxy$ResponseBody body = body();
        return body == null ? null : body.contentType();
    }

    /**
     * A copy of the first bytes of a JSON body, or null for a body of another type or one that
     * cannot be read.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpResponse$Proxy$ResponseBody",
                                 newName = "okhttp3/ResponseBody"),
                        @Mapping(oldName = "java/mixins/fusionreactor/api/okhttp/OkHttpResponse$Proxy$MediaType",
                                 newName = "okhttp3/MediaType")})
    public byte[] $fr$getContent()
    {
        final Proxy$ResponseBody body = body();
        if (body == null)
        {
            return null;
        }
        final Proxy$MediaType mediaType = body.contentType();
        if (mediaType == null || !JsonDataTrackerUtils.isCorrectType(mediaType.toString()))
        {
            return null;
        }
        try
        {
            final Proxy$ResponseBody copy = peekBody(Limits.BODY_LIMIT);
            return copy == null ? null : copy.bytes();
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    /**
     * Placeholder; calls bind to the response's own headers() once the names are remapped.
     */
    public Proxy$Headers headers()
    {
        return null;
    }

    /**
     * Placeholder; calls bind to the response's own body() once the names are remapped.
     */
    public Proxy$ResponseBody body()
    {
        return null;
    }

    /**
     * Placeholder; calls bind to the response's own peekBody(long) once the names are remapped.
     */
    public Proxy$ResponseBody peekBody(final long byteCount) throws Exception
    {
        return null;
    }

    /**
     * Settings of the mixin methods; a class of its own, so the copied code reads them where they
     * are.
     */
    public static final class Limits
    {
        /**
         * The most bytes of a body copied for JSON tracking.
         */
        public static final long BODY_LIMIT = Long.getLong("fr.transaction.okhttp.body.limit", 1024L * 1024L).longValue();

        private Limits()
        {
        }
    }

    // Stand-ins for the Headers, ResponseBody and MediaType classes, remapped by name through the
    // mappings above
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

    public static class Proxy$ResponseBody
    {
        public Proxy$MediaType contentType()
        {
            return null;
        }

        public byte[] bytes() throws Exception
        {
            return null;
        }
    }

    public static class Proxy$MediaType
    {
    }

    /**
     * code() is the response's own.
     */
    public interface IFRResponse
    {
        Set<String> $fr$headerNames();

        List<String> $fr$headerValues(String name);

        Object $fr$getContentType();

        byte[] $fr$getContent();

        int code();
    }
}
