/*
 * Console handler for an uninstaller form component. It prints the instances.message text with
 * each <p> tag removed, waits until the user presses Enter, and then returns true.
 */
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_947 extends Script {
	private static final long serialVersionUID = 1L;

	private boolean eval(UninstallerContext context,
			FormComponent formComponent, FormEnvironment formEnvironment,
			Console console) throws Exception {
		// replaceAll treats <p> as a regex, which here matches only that literal tag; closing tags
		// such as </p> stay in the text.
		console.print(context.getMessage("instances.message").replaceAll("<p>", ""));
		console.waitForEnter();
		return true;
	}

	protected Object evaluate(Object[] args) throws Exception {
		return PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext) args[0], (com.install4j.api.formcomponents.FormComponent) args[1], (com.install4j.api.formcomponents.FormEnvironment) args[2], (com.install4j.api.screens.Console) args[3]));
	}
}
