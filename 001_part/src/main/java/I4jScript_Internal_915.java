/*
 * Copies five help links from the HelpManager singleton into installer variables, turning each URL
 * into a String. The variables are helpURL, troubleURL, installURL, jdbcURL and enterpriseURL,
 * each filled from the matching key, help.home through help.enterprise. eval returns true whenever
 * no call throws.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.valbevan.fusionreactor.installer.HelpManager;

public class I4jScript_Internal_915 extends Script {
    /*===========================================================================*/
    /* i4j script code: */
    /*===========================================================================*/
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        context.setVariable("helpURL", HelpManager.getInstance().getUrl("help.home").toString());
        context.setVariable("troubleURL", HelpManager.getInstance().getUrl("help.ts").toString());
        context.setVariable("installURL", HelpManager.getInstance().getUrl("help.install").toString());
        context.setVariable("jdbcURL", HelpManager.getInstance().getUrl("help.jdbc").toString());
        context.setVariable("enterpriseURL", HelpManager.getInstance().getUrl("help.enterprise").toString());
        return true;
    }

    /*===========================================================================*/
    /* Do not change code below */
    /*===========================================================================*/
    protected Object evaluate(Object[] args) throws Exception {
        // args[0] and args[1] must be the context and the action, or the casts throw
        // ClassCastException.
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallAction)args[1]));
    }

    private static final long serialVersionUID = 1;
}
