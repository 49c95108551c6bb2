package com.valbevan.fusionreactor.plugins.metrics.api;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.valbevan.apm.metro.api.AggregatePackage;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AggregatePackage serialized as a compact JSON object with short keys. The mutating methods are
 * synchronized on this instance.
 */
public class JsonAggregatePackage
    extends AggregatePackage
    implements JsonSerializable {

  /**
   * Create a new JsonAggregatePackage
   */
  public JsonAggregatePackage() {
    super();
  }

  /**
   * Create a new JsonAggregatePackage using another AggregatePackage
   *
   * @param ap the AggregatePackages to use as a base for the calculations
   */
  public JsonAggregatePackage( AggregatePackage ap ) {
    // Starts from the statistics of ap, so updates here do not change ap.
    super( ap );
  }

  /**
   * Create a new JsonAggregatePackage using the supplied details
   *
   * @param min             the minimum value
   * @param max             the maximum value
   * @param count           the count of sample taken
   * @param sum             the sum of sample taken
   * @param sumOfSquares    the sum of squares
   */
  public JsonAggregatePackage( double min, double max, long count, double sum, double sumOfSquares ) {
    super( min, max, count, sum, sumOfSquares );
  }

  /**
   * Update the JsonAggregatePackage to include the supplied value
   *
   * @param value the value to add to the aggregates
   */
  @Override public synchronized void update( double value ) {
    super.update( value );
  }

  /**
   * Take the AggregatePackage passed in and merge it with this one
   *
   * @param ap the other AggregatePackage
   */
  @Override public synchronized void integrate( AggregatePackage ap ) {
    // Locks only this package, not ap, so ap should not be changing during the merge.
    super.integrate( ap );
  }

  /**
   * Update the JsonAggregatePackage to include the supplied value and TimeStamp
   *
   * @param value     the value to add to the aggregates
   * @param timeStamp the timeStamp of the value added
   */
  @Override public synchronized void update( double value, long timeStamp ) {
    super.update( value, timeStamp );
  }

  /**
   * Resets this AggregatePackage to be blank
   */
  @Override public synchronized void zero() {
    super.zero();
  }

  @Override
  public void serializeWithType( JsonGenerator jsonGenerator, SerializerProvider serializerProvider,
      TypeSerializer typeSerializer ) throws IOException {
    serialize( jsonGenerator, serializerProvider );
  }

  @Override
  public void serialize( JsonGenerator jg, SerializerProvider serializerProvider ) throws IOException {
    // Short key names keep the payload small, and readers depend on them: mi=min, ma=max, c=count,
    // s=sum, sos=sum of squares, lu=last update, st=start update, ta=time accuracy.
    Map<String, Object> obj = new LinkedHashMap<String, Object>();
    obj.put( "mi", this.getMin() );
    obj.put( "ma", this.getMax() );
    obj.put( "c", this.getCount() );
    obj.put( "s", this.getSum() );
    obj.put( "sos", this.getSumOfSquares() );
    obj.put( "lu", this.getLastUpdate() );
    obj.put( "st", this.getStartUpdate() );
    obj.put( "ta", this.getTimeAccuracy() );
    jg.writeObject( obj );
  }
}
