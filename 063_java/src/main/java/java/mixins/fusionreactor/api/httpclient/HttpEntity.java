package java.mixins.fusionreactor.api.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Lets the HttpClient pointcuts put a copying stream in front of an entity's content, so a JSON
 * body can be recorded while the caller reads it. Once a stream is set, getContent() returns it;
 * the entity's own getContent() stays reachable as $fr$getContent().
 */
@ClassMatcher(
        implementz = "org/apache/http/HttpEntity",
        packageRestraint = "org/apache/http/",
        interfaceType = HttpEntity.IFRHttpEntity.class)
public class HttpEntity
{
    /**
     * The stream that getContent() hands out instead of the entity's own; null until one is set.
     */
    @FieldMixin
    private InputStream $fr$inputStream;

    /**
     * Called when the entity is constructed; starts with no replacement stream.
     */
    @MixinMethod
    public void $fr$init()
    {
        this.$fr$inputStream = null;
    }

    @MixinMethod
    public void $fr$setInputStream(final InputStream inputStream)
    {
        this.$fr$inputStream = inputStream;
    }

    /**
     * Installs a stream that wraps this entity's content. The content type, transaction and
     * direction describe what the wrapper records; the wrapper itself does the recording.
     */
    @MixinMethod
    public void $fr$wrapContent(final InputStream wrapped, final String contentType, final ITransaction transaction, final boolean request)
    {
        this.$fr$inputStream = wrapped;
    }

    /**
     * The value of the entity's Content-Type header, or null if it has none.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/HttpEntity$Proxy$Header",
                                 newName = "org/apache/http/Header")})
    public String $fr$getContentType()
    {
        final Proxy$Header header = getContentType();
        return header == null ? null : header.getValue();
    }

    @MethodReplacer
    public InputStream getContent() throws IOException
    {
        final InputStream inputStream = this.$fr$inputStream;
        if (inputStream != null)
        {
            return inputStream;
        }
        return $fr$getContent();
    }

    /**
     * Placeholder; calls reach the entity's original getContent().
     */
    public InputStream $fr$getContent() throws IOException
    {
        return null;
    }

    /**
     * Placeholder; calls bind to the entity's own getContentType() once the names are remapped.
     */
    public Proxy$Header getContentType()
    {
        return null;
    }

    // Stand-in for the Header type, remapped by name through the mapping above
    public interface Proxy$Header
    {
        String getValue();
    }

    /**
     * The interface the first HttpClient pointcuts use.
     */
    public interface FRHttpEntity
    {
        void $fr$setInputStream(InputStream inputStream);
    }

    public interface IFRHttpEntity extends FRHttpEntity
    {
        void $fr$init();

        String $fr$getContentType();

        void $fr$wrapContent(InputStream wrapped, String contentType, ITransaction transaction, boolean request);

        /**
         * The entity's getContent(), which returns the installed stream once one is set.
         */
        InputStream getContent() throws IOException;
    }
}
