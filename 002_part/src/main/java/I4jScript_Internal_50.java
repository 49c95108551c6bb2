/*
 * Sets the uninstaller variable anyInstalled from a count stored in the file installs inside the
 * installer directory, then returns true. The file is read with Java serialization streams, and
 * its first int is taken as the count.
 */
import java.io.FileInputStream;

public class I4jScript_Internal_50 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final com.install4j.api.context.UninstallerContext context, final com.install4j.api.actions.UninstallAction action) throws java.lang.Exception {
        java.io.ObjectInputStream objectInputStream = null;
        try {
            objectInputStream = new java.io.ObjectInputStream(new FileInputStream(((String) context.getVariable("sys.installerDir")) + "/installs"));
            final int count = objectInputStream.readInt();
            // Zero means nothing installed; any other value, even a negative one, sets
            // anyInstalled to true.
            if (count == 0) {
                context.setVariable("anyInstalled", false);
            } else {
                context.setVariable("anyInstalled", true);
            }
        } catch (final Exception e) {
            context.setVariable("anyInstalled", false);
        } finally {
            // The stream stays null if opening failed, so close runs only on a stream that was
            // created.
            if (objectInputStream != null) {
                objectInputStream.close();
            }
        }
        // Returns true whatever the outcome; callers learn the result from anyInstalled.
        return true;
    }

    @java.lang.Override
    protected Object evaluate(Object[] scriptParameters) throws java.lang.Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.UninstallerContext) scriptParameters[0], (com.install4j.api.actions.UninstallAction) scriptParameters[1]));
    }
}
