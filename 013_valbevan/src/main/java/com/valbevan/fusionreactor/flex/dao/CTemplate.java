/*
 * Declares an empty public class with no fields or methods.
 */
package com.valbevan.fusionreactor.flex.dao;

public class CTemplate {
}
