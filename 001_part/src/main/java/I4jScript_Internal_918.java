/*
 * Serves as a condition that is true when the program group is not disabled and installType is not
 * FR4Update.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_918 extends Script {
    /*===========================================================================*/
    /* i4j script code: */
    /*===========================================================================*/
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // && short-circuits, so installType is read only when the group is enabled; an unset
        // installType then makes toString() throw a NullPointerException.
        return !context.getBooleanVariable("sys.programGroupDisabled") &&
            !context.getVariable("installType").toString().equals("FR4Update");
    }

    /*===========================================================================*/
    /* Do not change code below */
    /*===========================================================================*/
    protected Object evaluate(Object[] args) throws Exception {
        // args[0] must be the InstallerContext and args[1] the InstallAction.
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallAction)args[1]));
    }

    private static final long serialVersionUID = 1;
}
