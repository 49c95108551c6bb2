/**
 * Moves keyboard focus to the wizard's Next button for a screen that also passes a form
 * environment; evaluate casts context, screen and environment, and returns null because eval is
 * void.
 */
public class I4jScript_Internal_46 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private void eval(final com.install4j.api.context.InstallerContext context, final com.install4j.api.screens.InstallerScreen screen, final com.install4j.api.formcomponents.FormEnvironment environment) throws java.lang.Exception {
        // Text-mode runs skip the wizard call entirely, and the screen and environment are unused.
        if (!context.isConsole()) {
            context.getWizardContext().focusNextButton();
        }
    }

    @java.lang.Override
    protected Object evaluate(Object[] scriptParameters) throws java.lang.Exception {
        eval((com.install4j.api.context.InstallerContext) scriptParameters[0], (com.install4j.api.screens.InstallerScreen) scriptParameters[1], (com.install4j.api.formcomponents.FormEnvironment) scriptParameters[2]);
        return null;
    }
}
