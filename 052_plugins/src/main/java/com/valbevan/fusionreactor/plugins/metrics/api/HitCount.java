package com.valbevan.fusionreactor.plugins.metrics.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Aggregated metrics for one Hit: error, memory, CPU and duration aggregates plus first and last
 * seen times. Serializes only the aggregates and the hit, never the times or the ITT.
 */
public class HitCount
    implements JsonSerializable {

  /**
   * Read once at class load from a system property; when false the ITT stays null and checkItt
   * always returns null.
   */
  static final boolean CHECK_ITT = Boolean.getBoolean( "fr.hitcount.itts" );

  /** the hit info */
  private final Hit hit;
  /** Error stats */
  private JsonAggregatePackage errors;
  /** Memory stats */
  private JsonAggregatePackage mem;
  /** CPU stats */
  private JsonAggregatePackage cpu;
  /** Duration stats */
  private JsonAggregatePackage dur;
  /** Last time that this HitCount was updated */
  private long lastSeen;
  /** The time that this HitCount was created */
  private final long firstSeen;
  /** Representation of the slowest, most error ridden transaction of this HitCount */
  private TransactionShadow itt;

  /**
   * Create a new HitCount using the hit passed in and the first transaction.
   *
   * @param hit         the hit info.
   * @param transaction the first transaction.
   */
  public HitCount( Hit hit, BaseTransaction transaction ) {
    this.hit = hit;
    // get the total number of exceptions
    int errorQuantity = transaction.getErrorQuantity();
    this.errors = new JsonAggregatePackage();
    // if we have excepitons, then update errors
    if ( errorQuantity != 0 ) {
      // The error aggregate records the duration of failing transactions, so its count is the
      // number of failing transactions, not the number of exceptions.
      this.errors.update( transaction.getDuration() );
    }
    this.mem = new JsonAggregatePackage();
    // Memory always gets one sample per transaction, zero when unavailable, so mem count stays
    // equal to dur count.
    if ( JavaUtils.isPreJava7() ) {
      this.mem.update( 0 );
    } else {
      ThreadMemorySnapshot threadMemorySnapshotDelta = transaction.getThreadMemorySnapshotDelta();
      if ( threadMemorySnapshotDelta == null ) {
        this.mem.update( 0 );
      } else {
        long alloc = threadMemorySnapshotDelta.getAllocatedBytes();
        // Negative allocation deltas are clamped to zero so the sum never decreases.
        if ( alloc >= 0 ) {
          this.mem.update( alloc );
        } else {
          this.mem.update( 0 );
        }
      }
    }
    this.cpu = new JsonAggregatePackage();
    // Negative CPU times are recorded as zero; a sample is still added so the CPU count matches
    // the duration count.
    this.cpu.update( transaction.getTransactionCPUTime() < 0 ? 0 : transaction.getTransactionCPUTime() );
    this.dur = new JsonAggregatePackage();
    this.dur.update( transaction.getDuration() );
    // Two separate clock reads, so lastSeen and firstSeen can differ by a millisecond.
    this.lastSeen = System.currentTimeMillis();
    this.firstSeen = System.currentTimeMillis();
    if ( CHECK_ITT ) {
      itt = checkItt( new TransactionShadow( transaction ) );
    }
  }

  /**
   * Create a new HitCount using the HitCount passed into base this off
   *
   * @param hitCount the HitCount to base this one off
   */
  public HitCount( HitCount hitCount ) {
    // The ITT and hit are shared with the source, while the aggregates are copied so later updates
    // to either side stay independent.
    this.itt = hitCount.itt;
    this.firstSeen = hitCount.firstSeen;
    this.lastSeen = hitCount.lastSeen;
    this.dur = new JsonAggregatePackage(hitCount.dur);
    this.cpu = new JsonAggregatePackage( hitCount.cpu);
    this.mem = new JsonAggregatePackage(hitCount.mem);
    this.errors = new JsonAggregatePackage(hitCount.errors);
    this.hit = hitCount.hit;
  }

  /**
   * Check if the supplied transaction is slower, or has more error than the current  ITT. If it is then return
   * a Shadow of the transaction passed in, If not return  ITT (may have changed while this is rinning).
   *
   * @param transaction the transaction to check
   * @return the representation of the transaction to use as the new  ITT
   */
  protected TransactionShadow checkItt( TransactionShadow transaction ) {

    // Returns null when the check is off, and callers store the result, so the ITT stays null.
    if ( !CHECK_ITT ) {
      return null;
    }

    if ( itt == null ) {
      return transaction;
    }
    // More errors always wins; duration only breaks ties, and on equal duration the current ITT is
    // kept.
    if ( transaction.getErrorQuantity() > itt.getErrorQuantity() ) {
      return transaction;
    } else if ( transaction.getErrorQuantity() < itt.getErrorQuantity() ) {
      return itt;
    } else // same number of errors
    {
      if ( transaction.getDuration() > itt.getDuration() ) {
        return transaction;
      } else {
        return itt;
      }
    }
  }

  /**
   * Get the slowest, most error ridden transaction representation.
   */
  public TransactionShadow getITT() {
    return itt;
  }

  public long getLastSeen() {
    return lastSeen;
  }

  public long getFirstSeen() {
    return firstSeen;
  }

  /**
   * Number of transactions that had at least one error.
   */
  public long getErrors() {
    return errors.getCount();
  }

  public long getCount() {
    return dur.getCount();
  }

  /**
   * The sum is truncated to a long, so fractional parts are dropped.
   */
  public long getMem() {
    return (long) mem.getSum();
  }

  public long getCPU() {
    return (long) cpu.getSum();
  }

  public long getDur() {
    return (long) dur.getSum();
  }

  public JsonAggregatePackage getErrorsAggregate() {
    return errors;
  }

  public JsonAggregatePackage getDurationAggregate() {
    return dur;
  }

  public JsonAggregatePackage getMemAggregate() {
    return mem;
  }

  public JsonAggregatePackage getCpuAggregate() {
    return cpu;
  }

  /**
   * Update this hit count with the supplied transaction.
   * <p>
   * Update the CPU acc with the new transaction CPU.
   * Update the Mem acc with the new transaction Memory usage.
   * Update the Dur acc with the new transaction Duration.
   * If this transaction has errors, update the errors acc.
   * Update the last seen time.
   *
   * @param baseTransaction the transaction to update with.
   * @return itself
   * @see #checkItt(TransactionShadow) for information around the ITT
   */
  public synchronized HitCount update( BaseTransaction baseTransaction ) {
    /*
     * Do updates
     */
    // update the CPU acc
    this.cpu.update( baseTransaction.getTransactionCPUTime() < 0 ? 0 : baseTransaction.getTransactionCPUTime() );
    // update the mem acc. This will make 0 for PreJava7.
    if ( JavaUtils.isPreJava7() ) {
      this.mem.update( 0 );
    } else {
      ThreadMemorySnapshot threadMemorySnapshotDelta = baseTransaction.getThreadMemorySnapshotDelta();
      if ( threadMemorySnapshotDelta == null ) {
        this.mem.update( 0 );
      } else {
        long alloc = threadMemorySnapshotDelta.getAllocatedBytes();
        if ( alloc >= 0 ) {
          this.mem.update( alloc );
        } else {
          this.mem.update( 0 );
        }
      }
    }
    // update the duration acc
    this.dur.update( baseTransaction.getDuration() );
    // The returned shadow is stored only here and in the constructor; the HitCount merge methods
    // drop the result of checkItt.
    if ( CHECK_ITT ) {
      this.itt = checkItt( new TransactionShadow( baseTransaction ) );
    }

    // if we have an exception update errors acc
    int errorQuantity = baseTransaction.getErrorQuantity();
    // Errors are counted after the ITT check; the order does not affect either result.
    if ( errorQuantity != 0 ) {
      this.errors.update( baseTransaction.getDuration() );
    }
    this.lastSeen = System.currentTimeMillis();
    return this;
  }

  /**
   * Merge previous HitCount with the accumulators.
   * <p>
   * Update the CPU acc with the new  CPU.
   * Update the Mem acc with the new  Memory usage.
   * Update the Dur acc with the new  Duration.
   * Update error acc with the new  errors.
   * Check the  ITT.
   * Update the last seen time.
   *
   * @param hitCount the HitCount to use for the merge
   * @return itself
   * @see #checkItt(TransactionShadow) for information around the  ITT
   */

  public synchronized HitCount intergrate( HitCount hitCount ) {
    this.cpu.integrate( hitCount.cpu );
    this.mem.integrate( hitCount.mem );
    this.dur.integrate( hitCount.dur );
    this.errors.integrate( hitCount.errors );
    // The return value is discarded, so this HitCount's ITT does not change here.
    this.checkItt( hitCount.getITT() );
    this.lastSeen = Math.max( this.lastSeen, hitCount.lastSeen );
    return this;
  }

  /**
   * Merge passed in HitCount with the accumulators.
   * <p>
   * Update the CPU acc with the new  CPU.
   * Update the Mem acc with the new  Memory usage.
   * Update the Dur acc with the new  Duration.
   * Update error acc with the new  errors.
   * Check the  ITT.
   * Update the last seen time.
   *
   * @param hitCount the HitCount to use for the merge
   * @return itself
   * @see #checkItt(TransactionShadow) for information around the  ITT
   */

  public synchronized HitCount update( HitCount hitCount ) {
    // update all accs
    this.cpu.integrate( hitCount.cpu );
    this.mem.integrate( hitCount.mem );
    this.dur.integrate( hitCount.dur );
    this.errors.integrate( hitCount.errors );

    // check if we have a new ITT
    this.checkItt( hitCount.getITT() );
    // lastSeen becomes the merge time, not the source's lastSeen.
    this.lastSeen = System.currentTimeMillis();
    return this;
  }

  @Override
  public String toString() {
    // The string starts with "HitCount{," because the first field also has a leading comma.
    return "HitCount{" +
        ", count=" + getCount() +
        ", errors=" + errors +
        ", mem=" + mem +
        ", cpu=" + cpu +
        ", dur=" + dur +
        ", lastSeen=" + lastSeen +
        ", firstSeen=" + firstSeen +
        ", itt=" + itt +
        '}';
  }

  /*
    Serialize out the class
   */
  @Override
  public void serializeWithType( JsonGenerator jsonGenerator, SerializerProvider serializerProvider,
      TypeSerializer typeSerializer ) throws IOException {
    // Type information is ignored; output is the same plain map as serialize.
    serialize( jsonGenerator, serializerProvider );
  }

  @Override
  public void serialize( JsonGenerator jg, SerializerProvider serializerProvider ) throws IOException {
    // LinkedHashMap keeps the keys in this order in the JSON output.
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    map.put( "m", mem );
    map.put( "cpu", cpu );
    map.put( "d", dur );
    map.put( "e", errors );
    map.put( "hit", hit );
    jg.writeObject( map );
  }

  /**
   * Get the hit that this HitCount is for
   */
  public Hit getHit() {
    return hit;
  }

  @Override
  public boolean equals( Object o ) {
    if ( this == o ) {
      return true;
    }
    if ( o == null || getClass() != o.getClass() ) {
      return false;
    }

    HitCount hitCount = (HitCount) o;
    // Equality and hash depend on lastSeen, which changes on every update, so a HitCount used as a
    // hash key is lost after updating.
    if ( this.lastSeen != hitCount.lastSeen ) {
      return false;
    }
    return this.hit != null ? this.hit.equals( hitCount.hit ) : hitCount.hit == null;
  }



  @Override
  public int hashCode() {
    int result = this.hit != null ? this.hit.hashCode() : 0;
    result = 31 * result + (int) ( this.lastSeen ^ ( this.lastSeen >>> 32 ) );
    return result;
  }
}
