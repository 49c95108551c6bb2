/*
 * Serves as a condition that is true only when the installer runs on Solaris, as reported by
 * install4j's Util.isSolaris().
 */
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_911 extends Script {
    /*===========================================================================*/
    /* i4j script code: */
    /*===========================================================================*/
    private boolean eval(InstallerContext context) throws Exception {
        return Util.isSolaris();
    }

    /*===========================================================================*/
    /* Do not change code below */
    /*===========================================================================*/
    protected Object evaluate(Object[] args) throws Exception {
        // args[0] must be the InstallerContext or the cast throws ClassCastException, and the
        // boolean result is boxed by PrimitiveWrapper.
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0]));
    }

    private static final long serialVersionUID = 1;
}
