package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Exposes the settings of Lucee's cfmail tag to LuceeMailEndTagPointCut. The tag keeps the
 * message settings in its SMTP client (see LuceeSMTPClientMixin) and the rest in fields without
 * getters; addresses are given as their text, several joined with ", ".
 */
@ClassMatcher(
        value = "lucee/runtime/tag/Mail",
        interfaceType = LuceeMailMixin.$fr$ILuceeMailMixin.class)
public class LuceeMailMixin
{
    /**
     * The tag's SMTP client, a lucee.runtime.net.smtp.SMTPClient.
     */
    @DynamicFieldGetter("smtp")
    public Object $fr$getSmtp()
    {
        return null;
    }

    /**
     * The priority as the tag's number, 1 (highest) to 5 (lowest); 0 when not given.
     */
    @DynamicFieldGetter("priority")
    public int $fr$getPriorityNumber()
    {
        return 0;
    }

    /**
     * The charset, a lucee.commons.lang.CharSet.
     */
    @DynamicFieldGetter("charset")
    public Object $fr$getCharsetObject()
    {
        return null;
    }

    @MixinMethod
    public Object $fr$getTo()
    {
        final LuceeSMTPClientMixin.$fr$ILuceeSMTPClientMixin smtp = Text.smtp($fr$getSmtp());
        return smtp == null ? null : Text.addresses(smtp.$fr$getTos());
    }

    @MixinMethod
    public Object $fr$getCc()
    {
        final LuceeSMTPClientMixin.$fr$ILuceeSMTPClientMixin smtp = Text.smtp($fr$getSmtp());
        return smtp == null ? null : Text.addresses(smtp.$fr$getCcs());
    }

    @MixinMethod
    public Object $fr$getBcc()
    {
        final LuceeSMTPClientMixin.$fr$ILuceeSMTPClientMixin smtp = Text.smtp($fr$getSmtp());
        return smtp == null ? null : Text.addresses(smtp.$fr$getBccs());
    }

    @MixinMethod
    public Object $fr$getFrom()
    {
        final LuceeSMTPClientMixin.$fr$ILuceeSMTPClientMixin smtp = Text.smtp($fr$getSmtp());
        return smtp == null ? null : Text.addresses(smtp.$fr$getFrom());
    }

    /**
     * The first server given to the tag, or null when the configured ones are used.
     */
    @MixinMethod
    public String $fr$getServer()
    {
        final LuceeSMTPClientMixin.$fr$ILuceeSMTPClientMixin smtp = Text.smtp($fr$getSmtp());
        if (smtp == null)
        {
            return null;
        }
        final String[] hosts = smtp.$fr$getHosts();
        return hosts == null || hosts.length == 0 ? null : hosts[0];
    }

    /**
     * The port given to the tag, or null when the configured one is used.
     */
    @MixinMethod
    public Object $fr$getPort()
    {
        final LuceeSMTPClientMixin.$fr$ILuceeSMTPClientMixin smtp = Text.smtp($fr$getSmtp());
        if (smtp == null)
        {
            return null;
        }
        final int port = smtp.$fr$getPort();
        return port > 0 ? Integer.valueOf(port) : null;
    }

    @MixinMethod
    public String $fr$getSubject()
    {
        final LuceeSMTPClientMixin.$fr$ILuceeSMTPClientMixin smtp = Text.smtp($fr$getSmtp());
        return smtp == null ? null : smtp.$fr$getSubject();
    }

    @MixinMethod
    public String $fr$getUsername()
    {
        final LuceeSMTPClientMixin.$fr$ILuceeSMTPClientMixin smtp = Text.smtp($fr$getSmtp());
        return smtp == null ? null : smtp.$fr$getUsername();
    }

    @MixinMethod
    public String $fr$getMailerId()
    {
        final LuceeSMTPClientMixin.$fr$ILuceeSMTPClientMixin smtp = Text.smtp($fr$getSmtp());
        return smtp == null ? null : smtp.$fr$getXMailer();
    }

    @MixinMethod
    public String $fr$getPriority()
    {
        final int priority = $fr$getPriorityNumber();
        return priority > 0 ? String.valueOf(priority) : null;
    }

    @MixinMethod
    public String $fr$getCharset()
    {
        final Object charset = $fr$getCharsetObject();
        return charset == null ? null : charset.toString();
    }

    /**
     * Helpers of the mixin methods; a class of its own, so the copied code calls it where it is.
     */
    public static final class Text
    {
        private Text()
        {
        }

        /**
         * The SMTP client as its mixin, or null if it has none.
         */
        public static LuceeSMTPClientMixin.$fr$ILuceeSMTPClientMixin smtp(final Object smtp)
        {
            return smtp instanceof LuceeSMTPClientMixin.$fr$ILuceeSMTPClientMixin ? (LuceeSMTPClientMixin.$fr$ILuceeSMTPClientMixin) smtp : null;
        }

        /**
         * One address, or an array of them joined with ", "; null for none.
         */
        public static String addresses(final Object addresses)
        {
            if (addresses == null)
            {
                return null;
            }
            if (!(addresses instanceof Object[]))
            {
                return addresses.toString();
            }
            final Object[] array = (Object[]) addresses;
            if (array.length == 0)
            {
                return null;
            }
            final StringBuilder text = new StringBuilder();
            for (final Object address : array)
            {
                if (text.length() > 0)
                {
                    text.append(", ");
                }
                text.append(address);
            }
            return text.toString();
        }
    }

    public interface $fr$ILuceeMailMixin
    {
        Object $fr$getTo();

        Object $fr$getCc();

        Object $fr$getBcc();

        Object $fr$getFrom();

        String $fr$getServer();

        Object $fr$getPort();

        String $fr$getSubject();

        String $fr$getUsername();

        String $fr$getMailerId();

        String $fr$getPriority();

        String $fr$getCharset();
    }
}
