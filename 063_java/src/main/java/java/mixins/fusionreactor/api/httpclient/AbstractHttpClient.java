package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.ArrayList;
import java.util.List;

/**
 * Exposes the cookies of the clients that extend the pre-4.3 AbstractHttpClient (DefaultHttpClient
 * and its kin) and the deprecated AbstractHttpAsyncClient.
 */
@ClassMatcher(
        value = {"org/apache/http/impl/client/AbstractHttpClient", "org/apache/http/impl/nio/client/AbstractHttpAsyncClient"},
        interfaceType = AbstractHttpClient.IFRAbstractHttpClient.class)
public class AbstractHttpClient
{
    /**
     * The cookies of the client's cookie store (created on first use by the client itself), as
     * org.apache.http.cookie.Cookie objects.
     */
    @MixinMethod(
            mappings = {@Mapping(oldName = "java/mixins/fusionreactor/api/httpclient/AbstractHttpClient$Proxy$CookieStore",
                                 newName = "org/apache/http/client/CookieStore")})
    public List<Object> $fr$getCookiesOld()
    {
        final Proxy$CookieStore store = getCookieStore();
        if (store == null)
        {
            return null;
        }
        final List<?> cookies = store.getCookies();
        return cookies == null ? null : new ArrayList<Object>(cookies);
    }

    /**
     * Placeholder; calls bind to the client's own getCookieStore() once the names are remapped.
     */
    public Proxy$CookieStore getCookieStore()
    {
        return null;
    }

    // Stand-in for the CookieStore type, remapped by name through the mapping above
    public interface Proxy$CookieStore
    {
        List<?> getCookies();
    }

    public interface IFRAbstractHttpClient
    {
        List<Object> $fr$getCookiesOld();
    }
}
