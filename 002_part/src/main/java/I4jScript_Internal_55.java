/**
 * Shows or hides the uninstaller form component with id "2711" to match the isActive flag, only in
 * GUI mode. evaluate casts the fourth parameter to Boolean, which is auto-unboxed for eval, so a
 * null there throws NullPointerException.
 */
public class I4jScript_Internal_55 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private void eval(final com.install4j.api.context.UninstallerContext context, final com.install4j.api.formcomponents.FormComponent component, final com.install4j.api.formcomponents.FormEnvironment environment, final boolean isActive) throws java.lang.Exception {
        if (!context.isConsole()) {
            // isActive is a primitive, so exactly one branch runs: true makes the component
            // visible and false hides it.
            if (isActive == true) {
                environment.getFormComponentById("2711").setVisible(true);
            } else if (isActive == false) {
                environment.getFormComponentById("2711").setVisible(false);
            }
        }
    }

    @java.lang.Override
    protected Object evaluate(Object[] scriptParameters) throws java.lang.Exception {
        eval((com.install4j.api.context.UninstallerContext) scriptParameters[0], (com.install4j.api.formcomponents.FormComponent) scriptParameters[1], (com.install4j.api.formcomponents.FormEnvironment) scriptParameters[2], (java.lang.Boolean) scriptParameters[3]);
        return null;
    }
}
