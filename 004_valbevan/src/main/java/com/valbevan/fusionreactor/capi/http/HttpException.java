package com.valbevan.fusionreactor.capi.http;

/**
 * Thrown by the {@link IHttpFetcherService} when a HTTP request could not be executed, for example because the
 * server could not be reached. A response with an error status is not an exception.
 */
public class HttpException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     * @param cause the exception that made the request fail
     */
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
