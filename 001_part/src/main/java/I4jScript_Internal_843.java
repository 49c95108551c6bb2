/*
 * Console-mode counterpart of a form component: it shows the previousversion.msg.console text from
 * the installer's messages and asks the user to answer OK or Cancel. The answer becomes the
 * result, so Cancel makes the condition false. The component and form environment arguments are
 * not used.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_843 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final InstallerContext context, final FormComponent component, final FormEnvironment formEnvironment, final Console console) throws Exception {
        return console.askOkCancel(context.getMessage("previousversion.msg.console"));
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (FormComponent)args[1], (FormEnvironment)args[2], (Console)args[3]));
    }
}
