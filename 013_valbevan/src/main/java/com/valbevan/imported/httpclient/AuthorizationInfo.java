package com.valbevan.imported.httpclient;

/**
 * The authorization challenge an {@link AuthorizationPrompter} is asked about.
 */
public class AuthorizationInfo {
}
