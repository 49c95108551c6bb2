package java.mixins.fusionreactor.api.httpclient.old;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Exposes the body of a Commons HttpClient 3 method that sends one (POST, PUT and their kin).
 */
@ClassMatcher(
        value = "org/apache/commons/httpclient/methods/EntityEnclosingMethod",
        interfaceType = EntityEnclosingMethod.IFREntityEnclosingMethod.class)
public class EntityEnclosingMethod
{
    /**
     * The body as bytes, or null when there is none or it cannot be read twice (a streamed body is
     * left untouched so the request still sends it).
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/EntityEnclosingMethod$Proxy$RequestEntity",
                                 newName = "org/apache/commons/httpclient/methods/RequestEntity")})
    public Object $fr$getContent()
    {
        final Proxy$RequestEntity entity = getRequestEntity();
        if (entity == null || !entity.isRepeatable())
        {
            return null;
        }
        try
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            entity.writeRequest(out);
            return out.toByteArray();
        }
        catch (final Exception e)
        {
            return null;
        }
    }

    /**
     * The content type of the body, or null.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/EntityEnclosingMethod$Proxy$RequestEntity",
                                 newName = "org/apache/commons/httpclient/methods/RequestEntity")})
    public String $fr$getContentType()
    {
        final Proxy$RequestEntity entity = getRequestEntity();
        return entity == null ? null : entity.getContentType();
    }

    /**
     * Placeholder; calls bind to the method's own getRequestEntity() once the names are remapped.
     */
    public Proxy$RequestEntity getRequestEntity()
    {
        return null;
    }

    // Stand-in for the RequestEntity interface, remapped by name through the mappings above
    public interface Proxy$RequestEntity
    {
        boolean isRepeatable();

        void writeRequest(OutputStream out) throws Exception;

        String getContentType();
    }

    public interface IFREntityEnclosingMethod
    {
        Object $fr$getContent();

        String $fr$getContentType();
    }
}
