/**
 * Focuses the wizard's Next button for a screen that passes only the context and screen; evaluate
 * casts those two parameters, runs eval and returns null.
 */
public class I4jScript_Internal_44 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private void eval(final com.install4j.api.context.InstallerContext context, final com.install4j.api.screens.InstallerScreen screen) throws java.lang.Exception {
        // The console check keeps the wizard call out of text-mode runs.
        if (!context.isConsole()) {
            context.getWizardContext().focusNextButton();
        }
    }

    @java.lang.Override
    protected Object evaluate(Object[] scriptParameters) throws java.lang.Exception {
        eval((com.install4j.api.context.InstallerContext) scriptParameters[0], (com.install4j.api.screens.InstallerScreen) scriptParameters[1]);
        return null;
    }
}
