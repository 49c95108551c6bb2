/**
 * Condition for an install action that reads the installer variable launchFREC as a boolean and
 * wraps it, so an action gated by it runs only when that variable is true.
 */
public class I4jScript_Internal_48 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final com.install4j.api.context.InstallerContext context, final com.install4j.api.actions.InstallAction action) throws java.lang.Exception {
        return context.getBooleanVariable("launchFREC");
    }

    @java.lang.Override
    protected Object evaluate(Object[] scriptParameters) throws java.lang.Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) scriptParameters[0], (com.install4j.api.actions.InstallAction) scriptParameters[1]));
    }
}
