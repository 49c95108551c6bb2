/*
 * Turns a BaseTransaction into a flat Gson JSON object with five short keys (id, desc, dur, start,
 * end), each taken from one getter.
 */
package com.valbevan.fusionreactor.plugins.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.lang.reflect.Type;

public class BaseTransactionAdaptor implements JsonSerializer<BaseTransaction> {

    @Override
    public JsonElement serialize(BaseTransaction baseTransaction, Type type,
            JsonSerializationContext jsonSerializationContext) {

        // Only these five getters are read, so any other state on the transaction is left out, and
        // the serialization context is never used.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", baseTransaction.getTransactionId());
        jsonObject.addProperty("desc", baseTransaction.getDescription());
        jsonObject.addProperty("dur", baseTransaction.getDuration());
        jsonObject.addProperty("start", baseTransaction.getStartTime());
        jsonObject.addProperty("end", baseTransaction.getEndTime());
        return jsonObject;
    }
}
