package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;

/**
 * Exposes the attributes of Lucee's cfldap tag, which keeps them in fields without getters, to
 * LuceeLDAPStartTagPointCut.
 */
@ClassMatcher(
        value = "lucee/runtime/tag/Ldap",
        interfaceType = LuceeLDAPMixin.$fr$ILuceeLDAPMixin.class)
public class LuceeLDAPMixin
{
    @DynamicFieldGetter("action")
    public String $fr$getAction()
    {
        return null;
    }

    @DynamicFieldGetter("attributes")
    public String $fr$getAttributes()
    {
        return null;
    }

    @DynamicFieldGetter("dn")
    public String $fr$getDn()
    {
        return null;
    }

    /**
     * The modify type as the tag's number (see LuceeLDAPStartTagPointCut).
     */
    @DynamicFieldGetter("modifyType")
    public int $fr$getModifyType()
    {
        return 0;
    }

    @DynamicFieldGetter("name")
    public String $fr$getName()
    {
        return null;
    }

    @DynamicFieldGetter("port")
    public int $fr$getPort()
    {
        return 0;
    }

    @DynamicFieldGetter("server")
    public String $fr$getServer()
    {
        return null;
    }

    @DynamicFieldGetter("username")
    public String $fr$getUsername()
    {
        return null;
    }

    @DynamicFieldGetter("start")
    public String $fr$getStart()
    {
        return null;
    }

    @DynamicFieldGetter("rebind")
    public boolean $fr$getRebind()
    {
        return false;
    }

    @DynamicFieldGetter("referral")
    public int $fr$getReferral()
    {
        return 0;
    }

    @DynamicFieldGetter("returnAsBinary")
    public String[] $fr$returnAsBinary()
    {
        return null;
    }

    @DynamicFieldGetter("sort")
    public String[] $fr$getSort()
    {
        return null;
    }

    /**
     * The search scope as the tag's number (see LuceeLDAPStartTagPointCut).
     */
    @DynamicFieldGetter("scope")
    public int $fr$getScope()
    {
        return 0;
    }

    public interface $fr$ILuceeLDAPMixin
    {
        String $fr$getAction();

        String $fr$getAttributes();

        String $fr$getDn();

        int $fr$getModifyType();

        String $fr$getName();

        int $fr$getPort();

        String $fr$getServer();

        String $fr$getUsername();

        String $fr$getStart();

        boolean $fr$getRebind();

        int $fr$getReferral();

        String[] $fr$returnAsBinary();

        String[] $fr$getSort();

        int $fr$getScope();
    }
}
