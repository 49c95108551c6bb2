package com.valbevan.fusionreactor.plugin.reports;

import com.valbevan.fusionreactor.plugin.reports.exceptions.DataNotFoundException;
import com.valbevan.fusionreactor.plugin.reports.exceptions.InvalidReportDataException;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The IDataStore will store {@link DailyData} objects and provide methods for retrieving the
 * stored points.
 * <p>
 * Implementations should be thread safe.
 *
 */
public interface IDataStore {

	/**
	 * Add a {@link DailyData} to the store.
	 * @param model the data to add.
	 * @return the ID of the data in the store.
	 */
	long addPoint( DailyData model );

	/**
	 * Returns most recent points
	 *
	 * @param count The number of points to return.
	 * @return A {@link List} of {@link DailyData}'s deserialized from the archive. Will return available points even if the count requested is more than available.
	 * Returns an empty list of deserialization failed.
	 * @throws IllegalArgumentException if the count is < 1.
	 */
	List< DailyData > getPoints( int count );

	/**
	 * Returns most recent points that occurred between the start and end date. Returns at most count points.
	 *
	 * @param count The number of points to return.
	 * @param start The {@link Calendar} date to start from. The returned points will be after or equal to this date.
	 * @param end   The {@link Calendar} date to end on. The returned points will be before of equal to this date.
	 * @return A {@link List} of {@link DailyData}'s deserialized from the archive. Will return available points even if the count requested is more than available.
	 * Returns an empty list of deserialization failed.
	 * @throws IllegalArgumentException if the count is < 1.
	 */
	List< DailyData > getPoints( int count, Calendar start, Calendar end );

	/**
	 * Returns the {@link IDataFactory} for this store. This is to allow for other data factories.
	 *
	 * @return
	 */
	IDataFactory getDataFactory();

	/**
	 * Returns a List of Datapoints on which sending is not in a state of PASS or PENDING for a given reportID and whose senddate is between 'start' and 'end'
	 *
	 * @param count
	 * @param report
	 * @param start
	 * @param end
	 * @return
	 */
	List< DailyData > getUnsentPoints( int count, String report, Calendar start, Calendar end );

	/**
	 * Returns most recent points that have not been sent to the specified report. Returns at most count
	 * points.
	 *
	 * @param count  The number of points to return.
	 * @param report The ID of the report that data has not been sent to.
	 * @return A {@link List} of {@link DailyData}'s deserialized from the archive. Will return available points even if the count requested is more than available.
	 * Returns an empty list of deserialization failed.
	 * @throws IllegalArgumentException if the count is < 1.
	 */
	List< DailyData > getUnsentPoints( int count, String report );

	/**
	 * Returns a {@link DailyData} that matches the date described by millis as long as that date is newer
	 * than today
	 *
	 * @param millis The date to find.
	 * @return {@link DailyData} if it can be found
	 * @throws DataNotFoundException If the {@link DailyData} can't be found or cannot be deserialized.
	 */
	DailyData loadData( long millis ) throws DataNotFoundException;

	/**
	 * @deprecated call {@link #update(Map, boolean)}
	 */
	@Deprecated
	DailyData update( Map reportData ) throws InvalidReportDataException;

	/**
	 * Takes the existing point which matches the date in reportData and update it with reportData. Will store the point
	 * if notify is true.
	 *
	 * @param reportData must include the {@link IReportConstants#DATE_KEY} value
	 * @param notify     Should the point be stored?
	 * @throws InvalidReportDataException if the point can't be found or another error occurs
	 */
	DailyData update( Map reportData, boolean notify ) throws InvalidReportDataException;

	/**
	 * Set the send time for the specified data model id.
	 *
	 * @param id
	 * @param reportName
	 * @param sendTime
	 * @return
	 * @throws DataNotFoundException
	 */
	public abstract DailyData setSendTime( long id, String reportName, long sendTime ) throws DataNotFoundException;

	/**
	 * Set the send state and send time for the specified data model id.
	 *
	 * @param id
	 * @param reportName
	 * @param state
	 * @param sendTime
	 * @return
	 * @throws DataNotFoundException
	 */
	DailyData send( long id, String reportName, DailyData.State state, long sendTime ) throws DataNotFoundException;

	/**
	 * Returns a {@link DailyData} point with the matching id.
	 * @param id the id to find
	 * @return the {@link DailyData}.
	 */
	DailyData findPoint( long id );


	/**
	 * Resets the store. Used when importing old data.
	 */
	void reset();

	/**
	 * Returns the number of {@link DailyData} in the store.
	 * @return the size of the store.
	 */
	int size();
}
