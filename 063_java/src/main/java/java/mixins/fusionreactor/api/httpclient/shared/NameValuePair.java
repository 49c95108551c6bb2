package java.mixins.fusionreactor.api.httpclient.shared;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * Name and value of a header, cookie or parameter, shared by HttpClient 4 (Header, NameValuePair
 * and Cookie implementations) and Commons HttpClient 3 (NameValuePair and its Header and Cookie
 * subclasses). The classes already have both methods, so the mixin only adds the interface.
 */
@ClassMatcher(
        value = "org/apache/commons/httpclient/NameValuePair",
        implementz = {"org/apache/http/Header", "org/apache/http/NameValuePair", "org/apache/http/cookie/Cookie"},
        packageRestraint = {"org/apache/http/", "org/apache/commons/httpclient/"})
public interface NameValuePair
{
    String getName();

    String getValue();
}
