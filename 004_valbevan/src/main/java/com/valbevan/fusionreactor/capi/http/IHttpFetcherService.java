package com.valbevan.fusionreactor.capi.http;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The entrypoint for creating and executing a HTTP call. <br> Implementations of this interface are responsible for building and returning {@link
 * IHttpRequestBuilder} instances to allow users to form custom requests. <br> Users are required to know the return semantics of the {@link
 * #execute(IHttpRequest)}, ensuring that they close any open streams supplied by the service when they are finished with them.
 *
 */
public interface IHttpFetcherService {
    /**
     * Create a {@link IHttpRequestBuilder} that can be used to create the properties for the HTTP request
     *
     * @param url the URL that we would like to execute
     * @return a {@link IHttpRequestBuilder} with the base of the HTTP request configured.
     * @throws MalformedURLException if the supplied url is not valid
     */
    IHttpRequestBuilder builder(String url) throws MalformedURLException;

    /**
     * Create a {@link IHttpRequestBuilder} that can be used to create the properties for the HTTP request
     *
     * @param url the URL that we would like to execute
     * @return a {@link IHttpRequestBuilder} with the base of the HTTP request configured.
     */
    IHttpRequestBuilder builder(URL url);

    /**
     * Execute the supplied {@link IHttpRequest}
     * <p>
     * <b>It is important that users of this call understand that the streams of the returned {@link IHttpResponse}
     * may not be closed immediately after the execute call returns</b>
     *
     * @param request the {@link IHttpRequest request} that we would like to fire off to the server
     * @return the {@link IHttpResponse response} for the HTTP request
     * @throws HttpException if there is an error in the request execution
     */
    IHttpResponse execute(IHttpRequest request) throws HttpException;

    /**
     * Simple execution of the supplied URL. This call will be executed as a GET and as such will not have a HTTP body
     *
     * @param url the URL that we would like to execute
     * @return the result of the execution in the form of a {@link IHttpResponse}
     * @throws MalformedURLException if the supplied url is not valid
     * @throws HttpException         if there is an exception during execution
     */
    IHttpResponse execute(String url) throws MalformedURLException, HttpException;

    /**
     * Simple execution of the supplied URL. This call will be executed as a GET and as such will not have a HTTP body
     *
     * @param url the URL that we would like to execute
     * @return the result of the execution in the form of a {@link IHttpResponse}
     * @throws HttpException if there is an exception during execution
     */
    IHttpResponse execute(URL url) throws HttpException;
}
