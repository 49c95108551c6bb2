/*
 * Uninstall condition that returns true when nothing named installs exists in the installer
 * directory, and false when it does.
 */
import java.io.File;

public class I4jScript_Internal_57 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    /**
     * Declared to return Object, but both paths return a boolean that is autoboxed before evaluate
     * wraps it.
     */
    private java.lang.Object eval(final com.install4j.api.context.UninstallerContext context, final com.install4j.api.actions.UninstallAction action) throws java.lang.Exception {
        // Resolves the installs file with the platform separator.
        File installerFile = new File((String) context.getVariable("sys.installerDir"), "installs");
        // A directory named installs also counts as existing, so it yields false.
        if (!installerFile.exists()) {
            return true;
        }
        return false;
    }

    @java.lang.Override
    protected Object evaluate(Object[] scriptParameters) throws java.lang.Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext) scriptParameters[0], (com.install4j.api.actions.UninstallAction) scriptParameters[1]));
    }
}
