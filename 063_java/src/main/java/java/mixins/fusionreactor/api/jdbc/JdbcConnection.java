package java.mixins.fusionreactor.api.jdbc;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldMixin;
import java.mixins.fusionreactor.annotations.MixinMethod;

/**
 * Lets a JDBC driver's connection carry the agent's tracking driver, so the JDBC wrapper can hand
 * out the real connection instead of a surrogate.
 */
@ClassMatcher(
        implementz = "java/sql/Connection",
        interfaceType = JdbcConnection.IConnection.class)
public class JdbcConnection
{
    @FieldMixin
    private IFRDriver $fr$metaData;

    @MixinMethod
    public void $fr$setMetaData(final IFRDriver metaData)
    {
        this.$fr$metaData = metaData;
    }

    @MixinMethod
    public IFRDriver $fr$getMetaData()
    {
        return this.$fr$metaData;
    }

    public interface IConnection
    {
        void $fr$setMetaData(IFRDriver metaData);

        IFRDriver $fr$getMetaData();
    }
}
