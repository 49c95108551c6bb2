package java.mixins.fusionreactor.api.httpclient.old;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Exposes the cookies held in the state of a Commons HttpClient 3 client.
 */
@ClassMatcher(
        value = "org/apache/commons/httpclient/HttpClient",
        interfaceType = HttpClient.IFRHttpClient.class)
public class HttpClient
{
    /**
     * The cookies of the client's state, as org.apache.commons.httpclient.Cookie objects; an empty
     * array when the client has no state.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpClient$Proxy$HttpState",
                                 newName = "org/apache/commons/httpclient/HttpState"),
                        @Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/old/HttpClient$Proxy$Cookie",
                                 newName = "org/apache/commons/httpclient/Cookie")})
    public Object[] $fr$getCookies()
    {
        final Proxy$HttpState state = getState();
        if (state == null)
        {
            return new Object[0];
        }
        return state.getCookies();
    }

    /**
     * Placeholder; calls bind to the client's own getState() once the names are remapped.
     */
    public Proxy$HttpState getState()
    {
        return null;
    }

    // Stand-ins for the HttpState and Cookie classes, remapped by name through the mappings above
    public static class Proxy$HttpState
    {
        public Proxy$Cookie[] getCookies()
        {
            return null;
        }
    }

    public static class Proxy$Cookie
    {
    }

    public interface IFRHttpClient
    {
        Object[] $fr$getCookies();
    }
}
