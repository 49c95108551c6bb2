package com.valbevan.fusionreactor.plugin.reports;

import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the Outage metrics
 *
 */
public class Outage implements IJson, Comparable< Outage > {

	private final long time;
	private final long duration;
	private final boolean running;
	private final String reason;

	public enum Reason {
		RESTART( "Restart" ),
		CRASH( "Crash" ),
		HIBERNATE( "Hibernate" ),
		DOWNTIME( "Downtime" );

		private final String reason;

		/**
		 * Default CTOR.
		 *
		 * @param reason The string to use for the reason.
		 */
		Reason( final String reason ) {
			this.reason = reason;
		}

		public String getReason() {
			return reason;
		}

		/**
		 * Returns a {@link String} representation of the reason.
		 *
		 * @return the reason as a string.
		 */
		@Override public String toString() {
			return getReason();
		}
	}

	/**
	 * Clone CTOR
	 *
	 * @param copy The Outage to clone.
	 */
	public Outage( final Outage copy ) {
		this.time = copy.time;
		this.duration = copy.duration;
		this.running = copy.running;
		this.reason = copy.reason;
	}

	/**
	 * CTOR to rebuild from a JSON map.
	 *
	 * @param jsonMap
	 */
	public Outage( final Map jsonMap ) {
		// String.valueOf turns a missing key into "null". For time and duration, Long.valueOf then
		// throws. For running, a missing key yields false, and for reason it yields the text
		// "null".
		this.time = Long.valueOf( String.valueOf( jsonMap.get( IReportConstants.TIME_KEY ) ) );
		this.duration = Long.valueOf( String.valueOf( jsonMap.get( IReportConstants.DURATION_KEY ) ) );
		this.running = Boolean.valueOf( String.valueOf( jsonMap.get( IReportConstants.RUNNING_KEY ) ) );
		this.reason = String.valueOf( jsonMap.get( IReportConstants.REASON_KEY ) );

	}

	/**
	 * The duration is the length in millis.
	 */
	public Outage( final long startTime, final long duration, final boolean running, final Reason reason ) {
		this.time = startTime;
		this.duration = duration;
		this.running = running;
		this.reason = reason.toString();
	}

	/**
	 * Start time of the outage in millis
	 *
	 * @return
	 */
	public long getStartTime() {
		return time;
	}

	/**
	 * Start time of the outage as a Date.
	 *
	 * @return
	 */
	public Date getStartDate() {
		return new Date( getStartTime() );
	}

	/**
	 * End time of the outage in millis
	 *
	 * @return
	 */
	public long getEndTime() {
		// The end time is the start plus the duration. For example, a time of 1000 and a duration
		// of 500 end at 1500.
		return time + duration;
	}

	/**
	 * End time of the outage as a Date
	 *
	 * @return
	 */
	public Date getEndDate() {
		return new Date( getEndTime() );
	}

	/**
	 * The duration of the outage in millis
	 *
	 * @return
	 */
	public long getDuration() {
		return duration;
	}

	/**
	 * Was this outage associated with the server not stopping correctly
	 *
	 * @return
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * What was the reason for the outage
	 *
	 * @return
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * Returns the JSON representation of this outage.
	 *
	 * @return
	 */
	@Override public String toJSONString() {
		// All values are written as strings so that the map constructor can parse them back.
		Map< String, String > jsonMap = new HashMap< String, String >();
		jsonMap.put( IReportConstants.TIME_KEY, String.valueOf( time ) );
		jsonMap.put( IReportConstants.DURATION_KEY, String.valueOf( duration ) );
		jsonMap.put( IReportConstants.RUNNING_KEY, String.valueOf( running ) );
		jsonMap.put( IReportConstants.REASON_KEY, String.valueOf( reason ) );
		return SerializeJson.serialize( jsonMap ).toString();
	}

	/**
	 * Is this object equal to the one being passed in. This will compare the time and duration, should not happen that two outages have a matching time.
	 *
	 * @param o The object being tested.
	 * @return true if this object is the same as the obj argument; false otherwise.
	 */
	@Override public boolean equals( final Object o ) {
		if( this == o )
			return true;
		if( o == null || getClass() != o.getClass() )
			return false;

		final Outage outage = (Outage) o;

		//Should not get an outage with the same time
		return duration == outage.duration && time == outage.time;

	}

	/**
	 * Compute the hash code.
	 *
	 * @return The hashcode.
	 */
	@Override public int hashCode() {
		// Uses the same fields as equals, so equal outages hash alike.
		int result = (int) ( time ^ ( time >>> 32 ) );
		result = 31 * result + (int) ( duration ^ ( duration >>> 32 ) );
		return result;
	}

	/**
	 * Return a string representation of this outage.
	 *
	 * @return
	 */
	@Override public String toString() {
		return "Outage{" +
				"time=" + Formatter.formatDataTime( new Date( this.time ) ) +
				", duration=" + Formatter.formatLongAsUpTimeString( this.duration ) +
				", running=" + running +
				", reason='" + reason + '\'' +
				'}';
	}

	/**
	 * Compares this object with the specified object for order. Returns a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
	 * <p>
	 * This will compare the time.
	 *
	 * @param o the object to be compared.
	 * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
	 */
	@Override public int compareTo( final Outage o ) {
		// Orders by start time only. Outages with the same time but different durations compare as
		// 0 yet are not equal, which matters in sorted sets.
		return time < o.time ? -1 : time == o.time ? 0 : 1;
	}
}
