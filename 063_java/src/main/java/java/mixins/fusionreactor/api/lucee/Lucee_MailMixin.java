package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;

/**
 * Exposes the attributes of the base of Lucee's cfpop and cfimap tags, which keeps them in fields
 * without getters, to Lucee_MailStartTagPointCut. The subclasses take the interface with it.
 */
@ClassMatcher(
        value = "lucee/runtime/tag/_Mail",
        interfaceType = Lucee_MailMixin.$fr$ILucee_MailMixin.class)
public class Lucee_MailMixin
{
    @DynamicFieldGetter("action")
    public String $fr$getAction()
    {
        return null;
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

    @DynamicFieldGetter("uid")
    public String[] $fr$getUID()
    {
        return null;
    }

    @DynamicFieldGetter("messageNumber")
    public String[] $fr$getMessageNumber()
    {
        return null;
    }

    @DynamicFieldGetter("generateUniqueFilenames")
    public Boolean $fr$getGenerateUniqueFilenames()
    {
        return null;
    }

    @DynamicFieldGetter("secure")
    public boolean $fr$getSecure()
    {
        return false;
    }

    @DynamicFieldGetter("folder")
    public String $fr$getFolder()
    {
        return null;
    }

    @DynamicFieldGetter("newfolder")
    public String $fr$getNewFolder()
    {
        return null;
    }

    @DynamicFieldGetter("recurse")
    public Boolean $fr$getRecurse()
    {
        return null;
    }

    @DynamicFieldGetter("connection")
    public String $fr$getConnection()
    {
        return null;
    }

    public interface $fr$ILucee_MailMixin
    {
        String $fr$getAction();

        String $fr$getName();

        int $fr$getPort();

        String $fr$getServer();

        String $fr$getUsername();

        String[] $fr$getUID();

        String[] $fr$getMessageNumber();

        Boolean $fr$getGenerateUniqueFilenames();

        boolean $fr$getSecure();

        String $fr$getFolder();

        String $fr$getNewFolder();

        Boolean $fr$getRecurse();

        String $fr$getConnection();
    }
}
