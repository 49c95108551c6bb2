/**
 * Condition for an install action that is true only when the platform is not macOS and launchFREC
 * is true.
 */
public class I4jScript_Internal_49 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final com.install4j.api.context.InstallerContext context, final com.install4j.api.actions.InstallAction action) throws java.lang.Exception {
        // On macOS the variable is never read because && short-circuits; for example, Windows with
        // launchFREC true yields true, while macOS with it true yields false.
        if (!com.install4j.api.Util.isMacOS() && context.getBooleanVariable("launchFREC")) {
            return true;
        } else {
            return false;
        }
    }

    @java.lang.Override
    protected Object evaluate(Object[] scriptParameters) throws java.lang.Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) scriptParameters[0], (com.install4j.api.actions.InstallAction) scriptParameters[1]));
    }
}
