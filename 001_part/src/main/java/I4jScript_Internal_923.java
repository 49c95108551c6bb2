/*
 * Acts as a condition that is true only when the installer runs interactively and the
 * createDesktopShortcut variable is true, so unattended runs always give false.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_923 extends Script {
    /*===========================================================================*/
    /* i4j script code: */
    /*===========================================================================*/
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        boolean interactive = !context.isUnattended();
        boolean shortcut = context.getBooleanVariable("createDesktopShortcut");
        // Both values are read before they are combined, so createDesktopShortcut is looked up
        // even on unattended runs.
        return interactive && shortcut;
    }

    /*===========================================================================*/
    /* Do not change code below */
    /*===========================================================================*/
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallAction)args[1]));
    }

    private static final long serialVersionUID = 1;
}
