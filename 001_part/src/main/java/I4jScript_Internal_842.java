/*
 * Form component condition that shows its component only in the graphical installer: it returns
 * false whenever the installer runs in console mode. The form component, form environment and text
 * pane arguments match the script signature but are not read.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JTextPane;

public class I4jScript_Internal_842 extends Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final InstallerContext context, final FormComponent component, final FormEnvironment formEnvironment, final JTextPane textPane) throws Exception {
        return !context.isConsole();
    }

    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (FormComponent)args[1], (FormEnvironment)args[2], (JTextPane)args[3]));
    }
}
