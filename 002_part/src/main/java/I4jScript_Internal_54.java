/**
 * Condition for an uninstaller form component that is true only in console mode; the component,
 * environment and JTextArea metaData are cast by evaluate but not used by eval.
 */
public class I4jScript_Internal_54 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final com.install4j.api.context.UninstallerContext context, final com.install4j.api.formcomponents.FormComponent component, final com.install4j.api.formcomponents.FormEnvironment environment, final javax.swing.JTextArea metaData) throws java.lang.Exception {
        // This is the reverse of the !isConsole check used for GUI components: text mode returns
        // true and the wizard returns false.
        return context.isConsole();
    }

    @java.lang.Override
    protected Object evaluate(Object[] scriptParameters) throws java.lang.Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext) scriptParameters[0], (com.install4j.api.formcomponents.FormComponent) scriptParameters[1], (com.install4j.api.formcomponents.FormEnvironment) scriptParameters[2], (javax.swing.JTextArea) scriptParameters[3]));
    }
}
