/*
 * Acts as a condition that is true only when the installType installer variable equals FR3Update.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_916 extends Script {
    /*===========================================================================*/
    /* i4j script code: */
    /*===========================================================================*/
    private boolean eval(InstallerContext context) throws Exception {
        // The comparison is case-sensitive, and an unset installType makes toString() throw a
        // NullPointerException instead of returning false.
        return context.getVariable("installType").toString().equals("FR3Update");
    }

    /*===========================================================================*/
    /* Do not change code below */
    /*===========================================================================*/
    protected Object evaluate(Object[] args) throws Exception {
        // args[0] must be the InstallerContext, or the cast throws ClassCastException.
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0]));
    }

    private static final long serialVersionUID = 1;
}
