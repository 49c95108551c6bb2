package java.mixins.fusionreactor.api;

/**
 * Settings that mixin code and the agent both read, fixed from system properties when the class
 * loads.
 */
public class MixinUtils
{
    /**
     * When set, statements and other semantic attributes are not copied into internal transaction
     * properties. Off unless fr.obfuscate.semantic.attributes is true.
     */
    public static final boolean OBFUSCATE_SEMANTIC_ATTRIBUTES = Boolean.getBoolean("fr.obfuscate.semantic.attributes");

    private MixinUtils()
    {
    }
}
