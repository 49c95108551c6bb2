/*
 * Condition that takes only the installer context: it is true when installType is firstInstall or
 * FR3Update and false for FR4Update, PreFR3 or any other value. It reads the variable twice, so
 * installType must be set beforehand.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_846 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final InstallerContext context) throws Exception {
        if ((context.getVariable("installType").toString().equals("firstInstall")) || (context.getVariable("installType").toString().equals("FR3Update"))) {
            return true;
        } else {
            return false;
        }
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0]));
    }
}
