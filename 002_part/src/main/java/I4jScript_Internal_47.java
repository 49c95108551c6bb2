/**
 * Condition that is true only when the installer runs on macOS; the context parameter is cast by
 * evaluate but unused, so the result depends on the platform alone.
 */
public class I4jScript_Internal_47 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private boolean eval(final com.install4j.api.context.InstallerContext context) throws java.lang.Exception {
        return com.install4j.api.Util.isMacOS();
    }

    @java.lang.Override
    protected Object evaluate(Object[] scriptParameters) throws java.lang.Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) scriptParameters[0]));
    }
}
