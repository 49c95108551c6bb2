/**
 * Pauses a console-mode uninstaller form component until the user presses Enter, then reports
 * success. evaluate expects four parameters in the order context, component, environment, console;
 * a shorter array throws ArrayIndexOutOfBoundsException.
 */
public class I4jScript_Internal_53 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final com.install4j.api.context.UninstallerContext context, final com.install4j.api.formcomponents.FormComponent component, final com.install4j.api.formcomponents.FormEnvironment environment, final com.install4j.api.screens.Console console) throws java.lang.Exception {
        console.waitForEnter();
        // Always true, since the pause is the only work done.
        return true;
    }

    @java.lang.Override
    protected Object evaluate(Object[] scriptParameters) throws java.lang.Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext) scriptParameters[0], (com.install4j.api.formcomponents.FormComponent) scriptParameters[1], (com.install4j.api.formcomponents.FormEnvironment) scriptParameters[2], (com.install4j.api.screens.Console) scriptParameters[3]));
    }
}
