/**
 * Moves keyboard focus to the wizard's Next button when a form screen is shown in GUI mode;
 * evaluate casts three parameters in the order context, screen, environment, and console runs do
 * nothing.
 */
public class I4jScript_Internal_41 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private void eval(final com.install4j.api.context.InstallerContext context, final com.install4j.api.screens.InstallerScreen screen, final com.install4j.api.formcomponents.FormEnvironment environment) throws java.lang.Exception {
        if (!context.isConsole()) {
            context.getWizardContext().focusNextButton();
        }
    }

    @java.lang.Override
    protected Object evaluate(Object[] scriptParameters) throws java.lang.Exception {
        eval((com.install4j.api.context.InstallerContext) scriptParameters[0], (com.install4j.api.screens.InstallerScreen) scriptParameters[1], (com.install4j.api.formcomponents.FormEnvironment) scriptParameters[2]);
        // A void script has no value to hand back, so null is returned.
        return null;
    }
}
