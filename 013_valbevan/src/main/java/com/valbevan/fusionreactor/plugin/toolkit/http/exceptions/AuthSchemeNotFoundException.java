package com.valbevan.fusionreactor.plugin.toolkit.http.exceptions;

public class AuthSchemeNotFoundException extends Exception {
}
