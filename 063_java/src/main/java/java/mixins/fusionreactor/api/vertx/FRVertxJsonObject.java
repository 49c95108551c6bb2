package java.mixins.fusionreactor.api.vertx;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.util.Map;

/**
 * Exposes the backing map of a Vert.x JsonObject, so Mongo arguments built from Vert.x JSON can be
 * rendered.
 */
@ClassMatcher(
        value = "io/vertx/core/json/JsonObject",
        interfaceType = FRVertxJsonObject.IJsonObject.class)
public abstract class FRVertxJsonObject
{
    @FieldGetter("map")
    abstract Map<String, Object> $fr$getMap();

    public interface IJsonObject
    {
        Map<String, Object> $fr$getMap();
    }
}
