/*
 * Visitor that receives elements one at a time through visit and yields a result from retrieve.
 */
package com.valbevan.apm.transit.api;

public interface IVisitor<T, R> {
  boolean visit( T element );

  R retrieve();

  void setCustomizer( IVisitorCustomizer customizer );
}
