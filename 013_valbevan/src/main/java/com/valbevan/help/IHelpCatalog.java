package com.valbevan.help;

/**
 * A set of help entries a help provider draws on, for example the entries of one product or one
 * language.
 */
public interface IHelpCatalog {
}
