/*
 * Stand-in for the install4j runtime (com.install4j.api.formcomponents.FormComponent), which no registry serves. A
 * component on a form screen.
 */
package com.install4j.api.formcomponents;

public interface FormComponent {

    void setVisible(boolean visible);
}
