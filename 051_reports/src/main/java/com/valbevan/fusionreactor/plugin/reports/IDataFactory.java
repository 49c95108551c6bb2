package com.valbevan.fusionreactor.plugin.reports;

/**
 * A factory for creating data points. This allows us to have other types of data point depending on
 * if it is SLA or standard reports.
 *
 */
public interface IDataFactory {

    /**
     * Initialise a new point, reset the {@link ReportLogic} and return the 'live' point. Adds the
     * display name and plugin version.
     *
     * @return The newly created {@link DailyData}.
     */
    DailyData getNewPoint();

    /**
     * Directly return the new point. Without initialising the {@link ReportLogic} or {@link IReport}'s.
     *
     * @return The newly created {@link DailyData}.
     */
    DailyData getNewNullPoint();

    /**
     * Rotates the given point.
     *
     * @param point The point to rotate.
     * @return The resulting {@link DailyData}.
     */
    DailyData rotatePoint(DailyData point);

}
