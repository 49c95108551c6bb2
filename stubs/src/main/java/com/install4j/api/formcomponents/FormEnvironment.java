/*
 * Stand-in for the install4j runtime (com.install4j.api.formcomponents.FormEnvironment), which no registry serves.
 * The form screen a component sits on, which finds the form's other components by id.
 */
package com.install4j.api.formcomponents;

public interface FormEnvironment {

    /**
     * @return the component with the id, or null
     */
    FormComponent getFormComponentById(String id);
}
