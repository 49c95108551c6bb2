package java.mixins.fusionreactor.api.httpclient.old;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * The parts of a Commons HttpClient 3 URI (and its HttpURL and HttpsURL subclasses). The class
 * already has these methods, so the mixin only adds the interface; several of them declare
 * URIException, which the callers catch as any other failure.
 */
@ClassMatcher(value = "org/apache/commons/httpclient/URI")
public interface URI
{
    String getHost();

    String getScheme();

    String getQuery();

    String getAuthority();

    String getPath();

    int getPort();
}
