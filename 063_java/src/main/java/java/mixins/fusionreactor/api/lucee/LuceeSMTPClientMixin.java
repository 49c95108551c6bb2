package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;

/**
 * Exposes the message settings that Lucee's cfmail tag keeps in its SMTP client, in fields without
 * getters, to LuceeMailMixin.
 */
@ClassMatcher(
        value = "lucee/runtime/net/smtp/SMTPClient",
        interfaceType = LuceeSMTPClientMixin.$fr$ILuceeSMTPClientMixin.class)
public class LuceeSMTPClientMixin
{
    /**
     * The recipients, an array of javax.mail.internet.InternetAddress.
     */
    @DynamicFieldGetter("tos")
    public Object $fr$getTos()
    {
        return null;
    }

    @DynamicFieldGetter("ccs")
    public Object $fr$getCcs()
    {
        return null;
    }

    @DynamicFieldGetter("bccs")
    public Object $fr$getBccs()
    {
        return null;
    }

    /**
     * The sender, a javax.mail.internet.InternetAddress.
     */
    @DynamicFieldGetter("from")
    public Object $fr$getFrom()
    {
        return null;
    }

    /**
     * The servers given to the tag; null when the configured ones are used.
     */
    @DynamicFieldGetter("host")
    public String[] $fr$getHosts()
    {
        return null;
    }

    /**
     * The port given to the tag; -1 when the configured one is used.
     */
    @DynamicFieldGetter("port")
    public int $fr$getPort()
    {
        return 0;
    }

    @DynamicFieldGetter("subject")
    public String $fr$getSubject()
    {
        return null;
    }

    @DynamicFieldGetter("username")
    public String $fr$getUsername()
    {
        return null;
    }

    @DynamicFieldGetter("xmailer")
    public String $fr$getXMailer()
    {
        return null;
    }

    public interface $fr$ILuceeSMTPClientMixin
    {
        Object $fr$getTos();

        Object $fr$getCcs();

        Object $fr$getBccs();

        Object $fr$getFrom();

        String[] $fr$getHosts();

        int $fr$getPort();

        String $fr$getSubject();

        String $fr$getUsername();

        String $fr$getXMailer();
    }
}
