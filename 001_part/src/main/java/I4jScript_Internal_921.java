/*
 * Acts as a condition that returns the startFRAM installer variable as a boolean.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_921 extends Script {
    /*===========================================================================*/
    /* i4j script code: */
    /*===========================================================================*/
    private boolean eval(InstallerContext context) throws Exception {
        return context.getBooleanVariable("startFRAM");
    }

    /*===========================================================================*/
    /* Do not change code below */
    /*===========================================================================*/
    protected Object evaluate(Object[] args) throws Exception {
        // args[0] must be the InstallerContext, or the cast throws ClassCastException; the boolean
        // is boxed by PrimitiveWrapper.
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0]));
    }

    private static final long serialVersionUID = 1;
}
