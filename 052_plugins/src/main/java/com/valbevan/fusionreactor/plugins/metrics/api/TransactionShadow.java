/*
 * Copies a transaction's id, duration, error count, end time, CPU time and allocated bytes at
 * construction, so those values stay readable even after the transaction is gone. The transaction
 * itself is held only through a weak reference, so getTransaction may return null once nothing
 * else holds it. serialize writes just the description and end time into the JSON object the
 * caller has already opened.
 */
package com.valbevan.fusionreactor.plugins.metrics.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class TransactionShadow implements JsonSerializable {
    private final long id;
    private final String description;
    private final long duration;
    private final int errorQuantity;
    private final long endTime;
    private final long transactionCPUTime;
    private final long allocatedBytes;
    private final WeakReference<BaseTransaction> transactionWeakReference;

    public TransactionShadow(BaseTransaction basicTransaction) {
        transactionWeakReference = new WeakReference<>(basicTransaction);
        id = basicTransaction.getTransactionId();
        // The description is copied only when HitCount.CHECK_ITT is set; otherwise it stays null
        // and serializes that way.
        if (HitCount.CHECK_ITT)
            description = basicTransaction.getDescription();
        else
            description = null;
        duration = basicTransaction.getDuration();
        errorQuantity = basicTransaction.getErrorQuantity();
        endTime = basicTransaction.getEndTime();
        transactionCPUTime = basicTransaction.getTransactionCPUTime();
        // A missing memory delta counts as zero allocated bytes, so getAllocatedBytes never
        // depends on the snapshot being present.
        ThreadMemorySnapshot txMemorySnapDelta = basicTransaction.getThreadMemorySnapshotDelta();
        allocatedBytes = txMemorySnapDelta == null ? 0L : txMemorySnapDelta.getAllocatedBytes();
    }

    public long getTransactionCPUTime() {
        return transactionCPUTime;
    }

    public long getAllocatedBytes() {
        return allocatedBytes;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Returns null once the transaction has been garbage collected; the copied fields stay valid
     * either way.
     */
    public BaseTransaction getTransaction() {
        return transactionWeakReference.get();
    }

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public long getDuration() {
        return duration;
    }

    public int getErrorQuantity() {
        return errorQuantity;
    }

    @Override
    public void serialize(JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        // Writes fields without starting or ending an object, so the caller must already have an
        // object open on the generator.
        jsonGenerator.writeStringField("description", description);
        jsonGenerator.writeNumberField("et", endTime);
    }

    @Override
    public void serializeWithType(JsonGenerator jsonGenerator, SerializerProvider serializerProvider, TypeSerializer typeSerializer) throws IOException {
        serialize(jsonGenerator, serializerProvider);
    }
}
