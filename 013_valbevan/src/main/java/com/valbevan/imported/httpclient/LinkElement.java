package com.valbevan.imported.httpclient;

/**
 * This is the element in a one-way linked list.
 *
 */

class LinkElement {
    /** the pointer in the element */
    Object element;

    /** the next */
    LinkElement next;


    /** constructor */
    LinkElement(Object elem, LinkElement next) {
	// A null next marks the end of the list.
	this.element = elem;
	this.next = next;
    }
}
