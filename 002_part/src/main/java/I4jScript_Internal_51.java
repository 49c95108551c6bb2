/**
 * Uninstaller screen condition that returns the boolean variable anyInstalled, so a screen gated
 * by it shows only when that variable is true; the script reading the installs file sets it
 * beforehand.
 */
public class I4jScript_Internal_51 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final com.install4j.api.context.UninstallerContext context, final com.install4j.api.screens.UninstallerScreen screen) throws java.lang.Exception {
        return context.getBooleanVariable("anyInstalled");
    }

    @java.lang.Override
    protected Object evaluate(Object[] scriptParameters) throws java.lang.Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext) scriptParameters[0], (com.install4j.api.screens.UninstallerScreen) scriptParameters[1]));
    }
}
