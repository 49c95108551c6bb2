/**
 * Supplies a fixed string, FusionReactorColdFusionExtensions, to an install action: evaluate casts
 * the first two parameters to the installer context and action, calls eval, and wraps the constant
 * result for the install4j runtime.
 */
public class I4jScript_Internal_40 extends com.install4j.runtime.installer.helper.Script {
    private static final long serialVersionUID = 1L;

    private java.lang.String eval(final com.install4j.api.context.InstallerContext context, final com.install4j.api.actions.InstallAction action) throws java.lang.Exception {
        return "FusionReactorColdFusionExtensions";
    }

    @java.lang.Override
    protected Object evaluate(Object[] scriptParameters) throws java.lang.Exception {
        return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) scriptParameters[0], (com.install4j.api.actions.InstallAction) scriptParameters[1]));
    }
}
