package com.valbevan.fusionreactor.plugins.metrics.api;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Query and maintenance operations over the stored HitCounts, grouped by pivots and filtered by
 * predicates and start times.
 */
public interface IHitCountService {

  /**
   * Possible enums for requesting composite hitcount schemes
   *
   *
   */
  public static enum EOrdinal {
    /** compile a hitcount for memory usage */
    Mem,
    /** compile a hitcount for duration values */
    Dur,
    /** compile a hitcount for the number of events */
    Count,
    /** compile a hitcount for the number of errors */
    Errors,
    /** compile a hitcount for the number of cpu usage */
    CPU,
    /**  Average Mem HitCount */
    AvgMem,
    /**  Average CPU HitCount */
    AvgCPU,
    /**  Average Duration HitCount */
    AvgDur,
    /** Time */
    Time,
    /** error rate */
    ErrorRate,
    /** error duration */
    ErrorDur
  }

  /**
   * Possible groups for HitCount
   *
   *
   */
  public static enum EGroup {
    App,
    Datasource,
    DatasourceType,
    Type,
    Target;

    /**
     * Returns the field of the hit that this group keys on. DatasourceType calls toString on the
     * type, so a hit with a null type throws NullPointerException.
     */
    public String pivotOn( final Hit hitCount ) {
      switch ( this ) {
        case App:
          return hitCount.getApp();
        case DatasourceType:
          return hitCount.getDataSourceType()
              .toString();
        case Datasource:
          return hitCount.getDataSource();
        case Type:
          return hitCount.getType();
        case Target:
          return hitCount.getTarget();
      }
      // Reached only if a constant is added without a case above.
      return null;
    }
  }

  /**
   * Groups hit counts by the pivot value, compiling them for a single ordinal.
   */
  public Map<String, List<HitCount>> getHitCounts( final EOrdinal ordinal, final EGroup pivot,
      IHitCountPredicate predicate );

  /**
   * Retrieve a set of HitCounts grouped on the given pivot for the given ordinals.
   *
   * @param pivot     the group to pivot the hit counts on
   * @param predicate an optional predicate to test each entry against. If this is false they will not be added to the
   *                  results.
   * @param time      the time to use as a start time
   * @param ordinals  the ordinals to compile hit counts for
   * @return a map of pivot keys to hit counts
   */
  public Map<String, List<HitCount>> getHitCounts( final EGroup pivot, final IHitCountPredicate predicate,
      final long time, final EOrdinal... ordinals );

  /**
   * Every pivot key maps to lists of lists of hit counts.
   */
  public Map<String, List<List<HitCount>>> getHitCounts( final EGroup pivot, final long time,
      final IHitCountPredicate predicate );

  /**
   * Hit counts for applications, starting from the given time.
   */
  public Map<String, List<HitCount>> getAppHitCounts( long time );

  public Map<String, List<HitCount>> getDbHitCounts( long time );

  public Map<String, List<HitCount>> getExternalHitCounts( long time );

  /**
   * Compiles one HitCount per pivot key for the given type and ordinal.
   */
  public Map<String, HitCount> compileDatasourceStats( final String type,
      final IHitCountService.EOrdinal orderTypes, final IHitCountService.EGroup pivotColumn );

  public Map<String, HitCount> compileDatasourceStats( final String type,
      final IHitCountService.EOrdinal orderType,
      final IHitCountService.EGroup pivotColumn,
      final long lastRefreshTime );

  /**
   * Same as compileDatasourceStats but for applications.
   */
  public Map<String, HitCount> compileAppStats( final String type, final IHitCountService.EOrdinal orderTypes,
      final IHitCountService.EGroup pivotColumn );

  public Map<String, HitCount> compileAppStats( final String type, final IHitCountService.EOrdinal orderType,
      final IHitCountService.EGroup pivotColumn,
      final long lastRefreshTime );

  /**
   * Nested maps keyed first by group value and then by inner key.
   */
  public Map<String, Map<String, HitCount>> compileDatasourceStats( EGroup group );

  public Map<String, Map<String, HitCount>> compileDatasourceStats( long time, EGroup group );

  public List<String> getDataSourceList();

  public List<String> getDataSourceList( final EDataSourceType type );

  public List<String> getApplicationNames();

  /**
   * Get the compiled HitCounts for the given groups
   */
  public Map<Hit, HitCount> compileStats( final EnumSet<EGroup> aggregates,
      IHitCountPredicate predicate );

  /**
   * Get a map of pivots to hit count information for the pivot passed in.
   * <p>
   * The predicate passed in will be used to filter the hit counts that are returned.
   * <p>
   * The {@code lastRefreshTime} is used to determine which data to aggregate from the data store. Ideally this time
   * would be the last time the data was queried.
   *
   * @param aggregates      the groups to build the pivots on
   * @param predicate       the predicate to use for the pivot
   * @param lastRefreshTime the time that this data was last refreshed
   * @return a map of retrieved data
   */
  public Map<Hit, HitCount> compileStats( final EnumSet<EGroup> aggregates, final IHitCountPredicate predicate,
      final long lastRefreshTime );

  /**
   * Removes stored entries for the named application.
   */
  public void deleteByApplicationName( String appName );

  public void deleteByDatasourceName( String datasourceName );

  /**
   * Empties the store for one data source type.
   */
  public void clearBucket( EDataSourceType pivotType );

  /**
   * Get the number of entries in the hit count store
   */
  public int getSize( EDataSourceType pivotType );

  /**
   * Get the maximum size of the current hit count store
   */
  public int getMaxSize( EDataSourceType pivotType );

}
