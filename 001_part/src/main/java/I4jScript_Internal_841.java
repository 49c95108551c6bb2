/*
 * Screen condition that is true only for the two registry-detected upgrade types, FR3Update and
 * FR4Update; firstInstall, PreFR3 or any other value gives false. It compares installType's string
 * form, so installType must be set before this screen is evaluated.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_841 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final InstallerContext context, final InstallerScreen currentScreen) throws Exception {
        if ((context.getVariable("installType").toString().equals("FR3Update")) ||
            (context.getVariable("installType").toString().equals("FR4Update"))) {
            return true;
        } else {
            return false;
        }
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallerScreen)args[1]));
    }
}
