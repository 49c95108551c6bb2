/*
 * Calls deleteFR3Shortcuts on a WinStartMenuHelper built from two folder paths for the group named
 * by the programGroup variable, and returns its boolean as the action's result.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;
import com.valbevan.fusionreactor.installer.WinStartMenuHelper;

public class I4jScript_Internal_917 extends Script {
    /*===========================================================================*/
    /* i4j script code: */
    /*===========================================================================*/
    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        // Builds <start menu>\Programs\<programGroup> with Windows separators, so group "App"
        // gives ...\Programs\App.
        String startMenuGroup = WinFileSystem.getSpecialFolder(SpecialFolder.STARTMENU, true) + "\\Programs\\" + (String)context.getVariable("programGroup");
        // The second path is sys.programsDir plus the same group name; the helper takes this path
        // first and the start menu path second.
        String programsGroup = (String)context.getVariable("sys.programsDir") + "\\" + (String)context.getVariable("programGroup");
        WinStartMenuHelper helper = new WinStartMenuHelper(programsGroup, startMenuGroup);
        return helper.deleteFR3Shortcuts();
    }

    /*===========================================================================*/
    /* Do not change code below */
    /*===========================================================================*/
    protected Object evaluate(Object[] args) throws Exception {
        return PrimitiveWrapper.wrap(eval((InstallerContext)args[0], (InstallAction)args[1]));
    }

    private static final long serialVersionUID = 1;
}
