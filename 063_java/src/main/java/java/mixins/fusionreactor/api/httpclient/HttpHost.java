package java.mixins.fusionreactor.api.httpclient;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * The target host of an HttpClient request. HttpHost already has the method, so the mixin only
 * adds the interface.
 */
@ClassMatcher(value = "org/apache/http/HttpHost")
public interface HttpHost
{
    String getHostName();
}
