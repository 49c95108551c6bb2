package java.mixins.fusionreactor.api.vertx;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.DynamicFieldGetter;
import java.mixins.fusionreactor.annotations.MixinMethod;
import java.util.Map;

/**
 * Exposes the JSON held by the Vert.x Mongo client's JsonObjectBsonAdapter, which wraps a Vert.x
 * JsonObject as a Bson value.
 */
@ClassMatcher(
        value = "io/vertx/ext/mongo/impl/codec/json/JsonObjectBsonAdapter",
        interfaceType = BsonAdapter.IBsonObject.class)
public class BsonAdapter
{
    /**
     * The wrapped JsonObject.
     */
    @DynamicFieldGetter("obj")
    public Object $fr$getJsonObject()
    {
        return null;
    }

    /**
     * The map behind the wrapped JsonObject; null when the JsonObject has not taken the
     * FRVertxJsonObject mixin.
     */
    @MixinMethod
    public Map<String, Object> $fr$getMap()
    {
        final Object jsonObject = $fr$getJsonObject();
        if (jsonObject instanceof FRVertxJsonObject.IJsonObject)
        {
            return ((FRVertxJsonObject.IJsonObject) jsonObject).$fr$getMap();
        }
        return null;
    }

    public interface IBsonObject
    {
        Map<String, Object> $fr$getMap();
    }
}
