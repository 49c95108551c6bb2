/**
 * Uninstall action condition that returns the boolean variable launchFREC from the uninstaller
 * context, so an action gated by it runs only when that variable is true; evaluate casts context
 * and action first.
 */
public class I4jScript_Internal_52 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final com.install4j.api.context.UninstallerContext context, final com.install4j.api.actions.UninstallAction action) throws java.lang.Exception {
        return context.getBooleanVariable("launchFREC");
    }

    @java.lang.Override
    protected Object evaluate(Object[] scriptParameters) throws java.lang.Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext) scriptParameters[0], (com.install4j.api.actions.UninstallAction) scriptParameters[1]));
    }
}
