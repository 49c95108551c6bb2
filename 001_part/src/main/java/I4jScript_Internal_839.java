/*
 * Passes the install4j boolean variable sys.confirmedUpdateInstallation straight through as the
 * action's run condition; evaluate wraps it into an Object for the script interface, and no other
 * state is consulted.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_839 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final InstallerContext context, final InstallAction action) throws Exception {
        
        // If a user confirmed an upgrade installation, sys.confirmedUpdateInstallation will be set to true
        
        return context.getBooleanVariable("sys.confirmedUpdateInstallation");
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallAction)args[1]));
    }
}
