package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;

/**
 * Exposes the attributes of Lucee's cfftp tag, which keeps them in fields without getters, to
 * LuceeFTPStartTagPointCut.
 */
@ClassMatcher(
        value = "lucee/runtime/tag/Ftp",
        interfaceType = LuceeFTPMixin.$fr$ILuceeFTPMixin.class)
public class LuceeFTPMixin
{
    @DynamicFieldGetter("port")
    public int $fr$getPort()
    {
        return 0;
    }

    @DynamicFieldGetter("connectionName")
    public String $fr$getConnectionName()
    {
        return null;
    }

    @DynamicFieldGetter("server")
    public String $fr$getServer()
    {
        return null;
    }

    @DynamicFieldGetter("action")
    public String $fr$getAction()
    {
        return null;
    }

    @DynamicFieldGetter("directory")
    public String $fr$getDirectory()
    {
        return null;
    }

    @DynamicFieldGetter("remotefile")
    public String $fr$getRemoteFile()
    {
        return null;
    }

    @DynamicFieldGetter("localfile")
    public String $fr$getLocalFile()
    {
        return null;
    }

    @DynamicFieldGetter("item")
    public String $fr$getItem()
    {
        return null;
    }

    @DynamicFieldGetter("key")
    public String $fr$getKey()
    {
        return null;
    }

    @DynamicFieldGetter("name")
    public String $fr$getName()
    {
        return null;
    }

    @DynamicFieldGetter("_new")
    public String $fr$getNew()
    {
        return null;
    }

    @DynamicFieldGetter("passive")
    public boolean $fr$getPassive()
    {
        return false;
    }

    @DynamicFieldGetter("timeout")
    public int $fr$getTimeout()
    {
        return 0;
    }

    @DynamicFieldGetter("username")
    public String $fr$getUsername()
    {
        return null;
    }

    @DynamicFieldGetter("failifexists")
    public boolean $fr$getFailIfExists()
    {
        return false;
    }

    /**
     * The transfer mode as the tag's number: 0 auto, 1 binary, 2 ASCII.
     */
    @DynamicFieldGetter("transferMode")
    public short $fr$getTransferMode()
    {
        return 0;
    }

    public interface $fr$ILuceeFTPMixin
    {
        int $fr$getPort();

        String $fr$getConnectionName();

        String $fr$getServer();

        String $fr$getAction();

        String $fr$getDirectory();

        String $fr$getRemoteFile();

        String $fr$getLocalFile();

        String $fr$getItem();

        String $fr$getKey();

        String $fr$getName();

        String $fr$getNew();

        boolean $fr$getPassive();

        int $fr$getTimeout();

        String $fr$getUsername();

        boolean $fr$getFailIfExists();

        short $fr$getTransferMode();
    }
}
