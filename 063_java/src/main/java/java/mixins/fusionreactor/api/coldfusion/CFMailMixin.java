package java.mixins.fusionreactor.api.coldfusion;

import java.mixins.fusionreactor.annotations.ClassMatcher;

/**
 * Exposes the attributes of ColdFusion's cfmail tag handler to CFMailEndTagPointCut. The tag
 * already has these getters, so the mixin only adds the interface.
 */
@ClassMatcher(
        value = "coldfusion/tagext/net/MailTag",
        interfaceType = CFMailMixin.$fr$ICFMailMixin.class)
public class CFMailMixin
{
    public interface $fr$ICFMailMixin
    {
        int getPort();

        String getFrom();

        String getTo();

        String getCc();

        String getBcc();

        String getSubject();

        String getUsername();

        String getServer();

        String getType();

        String getMailerid();

        String getPriority();

        String getCharset();
    }
}
