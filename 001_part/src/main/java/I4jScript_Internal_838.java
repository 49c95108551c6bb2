/*
 * Screen condition that is true unless installType equals PreFR3. It calls equals on the variable
 * object itself rather than on its string form, so only a value that equals the String PreFR3
 * counts.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_838 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final InstallerContext context, final InstallerScreen currentScreen) throws Exception {
        return !context.getVariable("installType").equals("PreFR3");
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallerScreen)args[1]));
    }
}
