package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.ArrayList;
import java.util.List;

/**
 * Exposes the cookies of the clients built by HttpClientBuilder (4.3 and later) and
 * HttpAsyncClientBuilder, which keep their cookie store in a field without a getter.
 */
@ClassMatcher(
        value = {"org/apache/http/impl/client/InternalHttpClient", "org/apache/http/impl/nio/client/InternalHttpAsyncClient"},
        interfaceType = InternalHttpClient.IFRInternalHttpClient.class)
public class InternalHttpClient
{
    /**
     * The client's own cookie store field; a client built without one has null here.
     */
    private final Proxy$CookieStore cookieStore = null;

    /**
     * The cookies of the client's cookie store, as org.apache.http.cookie.Cookie objects, or null
     * if the client has no cookie store.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/InternalHttpClient$Proxy$CookieStore",
                                 newName = "org/apache/http/client/CookieStore")})
    public List<Object> $fr$getCookies()
    {
        final Proxy$CookieStore store = this.cookieStore;
        if (store == null)
        {
            return null;
        }
        final List<?> cookies = store.getCookies();
        return cookies == null ? null : new ArrayList<Object>(cookies);
    }

    // Stand-in for the CookieStore type, remapped by name through the mapping above
    public interface Proxy$CookieStore
    {
        List<?> getCookies();
    }

    public interface IFRInternalHttpClient
    {
        List<Object> $fr$getCookies();
    }
}
