package java.mixins.fusionreactor.api.lucee;

import java.management.fusionreactor.ITransaction;
import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Exposes the attributes of Lucee's cfhttp tag to LuceeHTTPEndTagPointCut, and lets the tag carry
 * the transaction of its request to the executor that sends it (LuceeExecutor4PointCut). The tag
 * keeps its attributes in fields without getters.
 */
@ClassMatcher(
        value = {"lucee/runtime/tag/Http", "lucee/runtime/tag/Http41", "lucee/runtime/tag/Http4"},
        interfaceType = LuceeHTTPMixin.$fr$ILuceeHTTPMixin.class)
public class LuceeHTTPMixin
{
    @FieldMixin
    private ITransaction $fr$transaction;

    @MixinMethod
    public ITransaction $fr$getTransaction()
    {
        return this.$fr$transaction;
    }

    @MixinMethod
    public void $fr$setTransaction(final ITransaction transaction)
    {
        this.$fr$transaction = transaction;
    }

    @DynamicFieldGetter("url")
    public String $fr$getUrl()
    {
        return null;
    }

    /**
     * The method as the tag's number: 0 GET, 1 POST, 2 HEAD, 3 PUT, 4 DELETE, 5 OPTIONS, 6 TRACE,
     * 7 PATCH.
     */
    @DynamicFieldGetter("method")
    public short $fr$getMethod()
    {
        return 0;
    }

    @DynamicFieldGetter("charset")
    public String $fr$getCharset()
    {
        return null;
    }

    @DynamicFieldGetter("compression")
    public boolean $fr$getCompression()
    {
        return false;
    }

    @DynamicFieldGetter("port")
    public int $fr$getPort()
    {
        return 0;
    }

    @DynamicFieldGetter("proxyserver")
    public String $fr$getProxyServer()
    {
        return null;
    }

    @DynamicFieldGetter("proxyport")
    public int $fr$getProxyPort()
    {
        return 0;
    }

    @DynamicFieldGetter("redirect")
    public boolean $fr$getRedirect()
    {
        return false;
    }

    @DynamicFieldGetter("resolveurl")
    public boolean $fr$getResolveUrl()
    {
        return false;
    }

    @DynamicFieldGetter("throwonerror")
    public boolean $fr$getThrowOnError()
    {
        return false;
    }

    /**
     * The timeout, a Lucee TimeSpan in current versions and a number in older ones.
     */
    @DynamicFieldGetter("timeout")
    public Object $fr$getTimeout()
    {
        return null;
    }

    @DynamicFieldGetter("useragent")
    public String $fr$getUseragent()
    {
        return null;
    }

    @DynamicFieldGetter("username")
    public String $fr$getUsername()
    {
        return null;
    }

    @DynamicFieldGetter("result")
    public String $fr$getResult()
    {
        return null;
    }

    /**
     * The getAsBinary attribute as the tag's number: 0 no, 1 yes, 2 auto.
     */
    @DynamicFieldGetter("getAsBinary")
    public short $fr$getAsBinary()
    {
        return 0;
    }

    public interface $fr$ILuceeHTTPMixin
    {
        ITransaction $fr$getTransaction();

        void $fr$setTransaction(ITransaction transaction);

        String $fr$getUrl();

        short $fr$getMethod();

        String $fr$getCharset();

        boolean $fr$getCompression();

        int $fr$getPort();

        String $fr$getProxyServer();

        int $fr$getProxyPort();

        boolean $fr$getRedirect();

        boolean $fr$getResolveUrl();

        boolean $fr$getThrowOnError();

        Object $fr$getTimeout();

        String $fr$getUseragent();

        String $fr$getUsername();

        String $fr$getResult();

        short $fr$getAsBinary();
    }
}
