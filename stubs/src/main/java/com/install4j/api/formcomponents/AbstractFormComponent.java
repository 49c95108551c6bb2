/*
 * Stand-in for the install4j runtime (com.install4j.api.formcomponents.AbstractFormComponent), which no registry
 * serves. Base class of custom form components: the subclass builds the component shown in the form's centre
 * column and says whether it takes the spare width and height.
 */
package com.install4j.api.formcomponents;

import javax.swing.JComponent;

public abstract class AbstractFormComponent implements FormComponent {

    private JComponent centerComponent;

    public abstract JComponent createCenterComponent();

    public boolean isFillCenterHorizontal() {
        return false;
    }

    public boolean isFillCenterVertical() {
        return false;
    }

    /**
     * Shows or hides the centre component, building it on first use.
     */
    public synchronized void setVisible(boolean visible) {
        if (centerComponent == null) {
            centerComponent = createCenterComponent();
        }
        if (centerComponent != null) {
            centerComponent.setVisible(visible);
        }
    }
}
