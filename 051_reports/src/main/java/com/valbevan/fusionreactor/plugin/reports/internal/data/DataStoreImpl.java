package com.valbevan.fusionreactor.plugin.reports.internal.data;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.reports.DailyData;
import com.valbevan.fusionreactor.plugin.reports.IDataFactory;
import com.valbevan.fusionreactor.plugin.reports.IDataStore;
import com.valbevan.fusionreactor.plugin.reports.IReport;
import com.valbevan.fusionreactor.plugin.reports.IReportConfiguration;
import com.valbevan.fusionreactor.plugin.reports.IReportLogger;
import com.valbevan.fusionreactor.plugin.reports.IReportRegistrationWatcher;
import com.valbevan.fusionreactor.plugin.reports.IReportTracker;
import com.valbevan.fusionreactor.plugin.reports.ITimeProvider;
import com.valbevan.fusionreactor.plugin.reports.exceptions.DataNotFoundException;
import com.valbevan.fusionreactor.plugin.reports.exceptions.InvalidReportDataException;
import com.valbevan.fusionreactor.plugin.reports.exceptions.InvalidVersionDataException;
import com.valbevan.fusionreactor.plugin.reports.internal.update.data.IDataUpdater;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Interval;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * This class is the <b>data</b> access class of the plugin. All data access by both the internal calculators and
 * external implementers should use this class.
 * <p/>
 * When {@link IDataStore#addPoint(DailyData)} is called it is assumed that the data points <i>time-frame</i> has
 * expired, i.e. its duration has passed. This assumption is important because the addition of a data points triggers
 * the population of missed data points (that can't be sent since they have no data to send).
 * <p/>
 * The implementation of the data store uses the instance {@link IConfiguration} to obtain the server start time. This
 * value is passed to the data factory which uses it when creating new {@link DailyData} points.
 * <p/>
 * The size of the data collection can be limited by using the property <i>fr.reports.datastore.limit</i> and 32 points
 * are stored by default.
 * <p/>
 * The implementation the data store also checks stored points on start-up to ensure that the ids of the points
 * increase with their dates.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IDataStore.class)
public class DataStoreImpl implements IDataStore, IReportRegistrationWatcher {
    private boolean REPORTS_DEBUG= Boolean.getBoolean("reports.debug");

    private static final String SOURCE = "DataStore";

    // this is the name of the config we use quite a bit
    private static final String PID = "com/valbevan/fusionreactor/plugin/reports/internal/data/DataStore";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin configurationAdmin;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IReportLogger logger;

    protected void setLogger(IReportLogger logger) {
        this.logger = logger;
    }

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IReportConfiguration reportConfiguration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IReportTracker reportTracker;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ITimeProvider timeProvider;

    /**
     * The max number of data points to keep
     */
    private final int limit = Integer.getInteger("fr.reports.datastore.limit", 32);
    private ComponentContext component;
    private DailyData lastPoint;
    protected IDataFactory dataFactory;
    private long serverStart = -1;

    @Activate
    protected void activate(ComponentContext component) throws IOException {
        this.component = component;
        reportTracker.register(this);
        log("Staring DataStore");
        initConfig();
        log("Validating DataStore");
        validateData();
        // The factory needs serverStart, so it is built only after initConfig has set it.
        dataFactory = new DataFactoryImpl(serverStart, reportConfiguration,
                configurationAdmin.getConfiguration(PID, null), logger, timeProvider);
        log("DataStore ready.");
    }

    /**
     * Check that the ids of the loaded data points increase with their dates. Walking from the oldest point to the
     * newest, any point whose id is lower than the id of the older point before it is replaced by a copy with a
     * higher id.
     */
    void validateData() {
        List<DailyData> dailyDatas = loadDataPoints();
        // Starts at the end of the list, which is sorted newest first, so the walk goes from the
        // oldest point to the newest.
        ListIterator<DailyData> listIterator = dailyDatas.listIterator(dailyDatas.size());
        if (listIterator.hasPrevious()) {
            DailyData previous = listIterator.previous();
            while (listIterator.hasPrevious()) {
                DailyData current = listIterator.previous();
                // The replacement id works out to previous.getId() + 1; with previous 50 and
                // current 40 the point becomes 51, so the loop runs once.
                while (current.getId() < previous.getId()) {
                    // the id is out of order so re-number the point
                    DailyData newPoint = new DailyData(current.getId() + (previous.getId() - current.getId()) + 1,
                                                       current);
                    // replace the current point with the new one
                    listIterator.set(newPoint);
                    // set the newPoint to the current for the next iteration
                    current = newPoint;
                }
                previous = current;
            }
        }

        // Always saves, even when nothing was renumbered, which also stores any trimming done by
        // loadDataPoints.
        save(dailyDatas);
    }

    /**
     * init the config if it is not already setup.
     */
    private void initConfig() throws IOException {
        Configuration configuration = this.configurationAdmin.getConfiguration(PID, null);
        try {
            Dictionary<String, Object> properties = configuration.getProperties();
            if (properties == null) {
                // no config make one
                properties = new Hashtable<>();
            }

            // The stored start time wins over the live one, so ids and dates stay tied to the
            // first recorded server start.
            Object startTs = properties.get("serverstart");
            if (startTs == null) {
                // if we can not load the config lets create it here
                serverStart = this.configuration.getLongValue("server.start.time");
                // and store it
                properties.put("serverstart", String.valueOf(serverStart));
            } else {
                // validate the config is valid;
                serverStart = Long.valueOf(String.valueOf(startTs));
            }
            // Writes back even when the value was only read, which creates the configuration on
            // first use.
            configuration.update(properties);
        } catch (Exception e) {
            // incase we load invalid config data
            log("Could not load config, resetting.", null);
            debug("Could not load config, resetting.", e);
            // this is a fair assumption but could be incorrect
            // if this process has been running for long then stopping and starting fusionreactor
            // will mess things up.
            serverStart = this.configuration.getLongValue("server.start.time");
        }
    }

    @Modified
    protected void modified(ComponentContext component) {
    }

    @Deactivate
    protected void deactivate(ComponentContext component) {
        this.component = null;
    }

    public List<DailyData> loadDataPoints() {
        Dictionary dictionary = loadProperties();
        Object data = dictionary.get("current");
        if (data == null) {
            data = "[]";
        }
        // A missing "current" property is treated as an empty JSON array, giving an empty list.
        List deSerialize = (List) SerializeJson.deSerializeJson(data.toString());
        List<DailyData> dataPoints = new ArrayList<>();

        if (deSerialize == null) {
            return dataPoints;
        }

        // A point that cannot be parsed or updated is dropped and the rest still load.
        for (Object obj : deSerialize) {
            try {
                dataPoints.add(new DailyData((Map) obj, false));
            } catch (InvalidReportDataException e) {
                debug("Unable to load current data points.", e);
                log("Unable to load current data points.", null);
            } catch (InvalidVersionDataException e) {
                // attempt update and create
                debug("Data version is old; attempting update.");
                try {
                    dataPoints.add(update((Map) obj));
                } catch (InvalidReportDataException e1) {
                    debug("Update failed; unable to load data point.");
                    log("Unable to load current data points.", null);
                }
            }
        }

        sortList(dataPoints);

        // The list is sorted newest first, so trimming to the limit drops the oldest points and
        // saves the result at once.
        if (dataPoints.size() > limit) {
            dataPoints = dataPoints.subList(0, limit);
            save(dataPoints);
        }

        return dataPoints;
    }

    private void log(String s) {
        if (logger != null) {
            logger.log(Level.INFO, SOURCE, s);
        }
    }

    private void log(String s, Exception e) {
        if (logger != null) {
            logger.log(Level.INFO, SOURCE, s, e);
        }
    }

    /**
     * Load the properties storing the points.
     *
     * @return a dictionary representing the properties.
     */
    protected Dictionary loadProperties() {
        try {
            final Configuration configuration = this.configurationAdmin.getConfiguration(PID, null);
            Dictionary<String, Object> properties = configuration.getProperties();
            if (properties == null) {
                // no config make one
                properties = new Hashtable<String, Object>();
            }
            return properties;
        } catch (IOException e) {
            debug("Unable to load data.", e);
            log("Unable to load data.", null);
        }
        // Reached only when the configuration cannot be read; callers then see an empty set of
        // points.
        return new Hashtable<>();

    }

    /**
     * Store the List of points in a JSON array in the OSGI config. The data is stored under the property name
     * <i>current</i>.
     *
     * @param points the List of current data points.
     */
    protected void save(List<DailyData> points) {
        debug("Saving data.");
        long start = System.currentTimeMillis();
        final Object serialize = SerializeJson.serialize(points.toArray());
        final Dictionary dictionary = loadProperties();
        // Replaces the whole stored list; points left out of the list are lost.
        dictionary.put("current", serialize.toString());
        try {
            dictionary.put("lastupdate", System.currentTimeMillis());
            this.configurationAdmin.getConfiguration(PID, null).update(dictionary);
            // Logs without the null check used elsewhere, so a missing logger throws here.
            logger.log(Level.FINEST, SOURCE, "Data saved.");
        } catch (IOException e) {
            debug("Unable to save data.", e);
            log("Unable to save data: " + e.getMessage());
        }

        long end = System.currentTimeMillis();
        debug("Save took: " + (end - start) + " ms");
    }

    /**
     * Add a data point into the array of data points. this method performs a number of checks to ensure that the data is
     * up to date and valid. Points are injected into the list using the assumption that only one data point will exist
     * within a 24 hour time frame. The data point is closed before it is added.
     * <p/>
     * The point is checked for gaps between it and the most recent data point, the gaps are populated with null data
     * points so there is always <i>n</i> items in the array for each days worth of time. If the size of the list
     * reaches the limit then the tail of the list is removed.
     *
     * @param newPoint the new DailyData to add into the data points.
     * @return the id of the point added.
     */
    @Override
    public long addPoint(DailyData newPoint) {
        debug("Adding point: " + newPoint);
        // The point is closed before it is stored, since adding it means its time frame has ended.
        newPoint.close(getTimeProvider());
        //todo consider the need to pass this into the IReports as DataPoint
        this.lastPoint = newPoint;
        List<DailyData> data = loadDataPoints();

        if (data.size() == 0) {
            // nothing in the list just add the new point
            debug("List is empty adding point, unchallenged.");
            data.add(newPoint);
            save(data);
            return newPoint.getId();
        }
        // get the most recent data point
        DailyData lastPoint = data.get(0);

        DailyData dataPoint = newPoint;
        // Keeps the new id above the newest stored id so that sorting by id and by date stay the
        // same.
        while (dataPoint.getId() <= lastPoint.getId()) {
            // if we have an issue with last point being in the future adjust
            dataPoint = new DailyData(lastPoint.getId() + 1, dataPoint);
            dataPoint.close(getTimeProvider());
        }

        if (lastPointIsDayBefore(lastPoint, dataPoint)) {
            // expects the last point to be the day before this one, and we just add the new point
            debug("Last point is the day before this one adding point.");
            data.add(dataPoint);
        } else {
            // last point was not the day before there is a gap of some data points so we need to insert a few
            Calendar date = (Calendar) lastPoint.getDate().clone();
            // Days strictly between the two points; a gap of 3 days needs 2 null points.
            int delta = daysBetween(date, dataPoint.getDate()) - 1;
            debug("There is a gap in the data structure, adding missing days: " + delta);
            for (int i = 0; i < delta; i++) {
                // if we are more than a day apart then we need to fill out the list with empty days
                date.add(Calendar.DAY_OF_YEAR, 1);
                DailyData newNullPoint = getDataFactory().getNewNullPoint();
                // Each null point gets a date one day after the one before, counted from the last
                // stored point.
                newNullPoint.getDate().setTime(date.getTime());
                data.add(newNullPoint);
            }

            data.add(dataPoint);
        }

        // Sorts with the natural order of DailyData rather than sortList, so the order here
        // depends on DailyData.compareTo.
        Collections.sort(data);

        // Keeps the first limit entries; with a list of exactly limit entries nothing is removed.
        if (data.size() >= limit) {
            // stop storing anymore data after limit is met
            data = data.subList(0, limit);
        }

        save(data);

        return dataPoint.getId();
    }

    /**
     * Determine if the last point is exactly one day before the new point.
     *
     * @param lastPoint the most recent point in the list.
     * @param newPoint  the new point to add.
     * @return true if the last point is the day before, otherwise false.
     */
    private boolean lastPointIsDayBefore(DailyData lastPoint, DailyData newPoint) {
        Calendar lastPointDate = lastPoint.getDate();
        Calendar newPointDate = newPoint.getDate();

        return daysBetween(lastPointDate, newPointDate) == 1;
    }

    /**
     * Counts whole days between two instants and allows for daylight-saving shifts. For example,
     * 47 hours across the start of DST counts as 2 days, 25 hours across the end of DST counts as
     * 1, and any other gap of more than 20 leftover hours rounds up.
     */
    public static int daysBetween(Calendar lastDate, Calendar newDate) {
        // A negative gap gives negative hours, so the result can be negative or zero.
        int hours = Hours.hoursBetween(new DateTime(lastDate), new DateTime(newDate)).getHours();
        int wholeDay = hours / 24;
        int remainder = hours % 24;
        if (remainder != 0) {
            // deal with day light saving
            boolean lastDTS = lastDate.getTimeZone().inDaylightTime(lastDate.getTime());
            boolean newDTS = newDate.getTimeZone().inDaylightTime(newDate.getTime());
            if (lastDTS && !newDTS) {
                // the last date is in DST so the gap is one hour longer
                if (remainder == 1) {
                    return wholeDay;
                }
            } else if (!lastDTS && newDTS) {
                // the new date is in DST so the gap is one hour shorter
                if (remainder == 23) {
                    return wholeDay + 1;
                }
            }
            // check if we are reasonably close to the next day
            return wholeDay + (remainder > 20 ? 1 : 0);
        }
        return wholeDay;
    }

    /**
     * Get the <i>N</i> number of data points that are unsent to the <i>serviceId</i>.
     *
     * @param limit     the number of data points to return, use -1 to ignore size.
     * @param serviceId the id of the {@link com.valbevan.fusionreactor.plugin.reports.IReport}.
     * @return the list of data points.
     */
    @Override
    public List<DailyData> getUnsentPoints(int limit, String serviceId) {
        // A negative limit falls back to an initial capacity of 0, since ArrayList rejects a
        // negative capacity.
        ArrayList<DailyData> ret = new ArrayList<DailyData>(limit >= 0 ? limit : 0);

        List<DailyData> dailyDatas = loadDataPoints();

        for (DailyData dailyData : dailyDatas) {
            if (!dailyData.beenProcessed(serviceId)) {
                ret.add(dailyData);
            }
        }

        return limitSize(ret, limit);
    }

    /**
     * Get the data points that are unsent to the <i>serviceId</i> between the given dates. The result is limited to
     * {@link DataStoreImpl#limit} points.
     *
     * @param limit     not used.
     * @param serviceId the id of the {@link com.valbevan.fusionreactor.plugin.reports.IReport}.
     * @param start     the start date, this date will be disregarded of its time stamp.
     * @param end       the end date, this date will be disregarded of its time stamp.
     * @return the list of data points.
     */
    @Override
    public List<DailyData> getUnsentPoints(int limit, String serviceId, Calendar start, Calendar end) {
        // Every unsent point is fetched first; filterPoints then applies the store limit, not the
        // caller's.
        List<DailyData> unsentPoints = getUnsentPoints(-1, serviceId);

        return filterPoints(unsentPoints, start, end);
    }

    /**
     * Filter the list of points removing any entries that fall outside the dates given by <i>start</i> and
     * <i>end</i>.
     * <p/>
     * This method uses the {@link org.joda.time.Interval} to check if the data point falls within the time bounds.
     * Any points that fall outside the bounds are removed, this can be an expensive operation on large data sets. If
     * the length of the list is over {@link DataStoreImpl#limit} then the list is truncated.
     *
     * @param data  the list to check.
     * @param start the date to start looking from.
     * @param end   the date to finish looking from.
     * @return the list of data points within the timeframe.
     *
     * @see org.joda.time.Interval
     * @see #limitSize(List, int)
     */
    protected List<DailyData> filterPoints(List<DailyData> data, Calendar start, Calendar end) {
        DateTime startTime = convertCalendar(start);
        DateTime endTime = convertCalendar(end);
        // Joda Interval includes the start and excludes the end, so points dated on the end day
        // fall outside the range.
        Interval interval = new Interval(startTime, endTime);

        Iterator<DailyData> iterator = data.iterator();
        while (iterator.hasNext()) {
            DailyData next = iterator.next();
            Calendar date = next.getDate();
            DateTime instant = convertCalendar(date);
            if (!interval.contains(instant)) {
                // Removes items from the list it was given, so the caller's list is changed.
                iterator.remove();
            }
        }
        return limitSize(data, limit);

    }

    /**
     * Get the joda DateTime instance for the date of the calendar.
     *
     * @param calendar the calendar.
     * @return the same date as the calendar but at midnight as a DateTime.
     */
    protected DateTime convertCalendar(Calendar calendar) {
        // Keeps only the calendar date at midnight in the default time zone and ignores the
        // calendar's own zone.
        int date = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        return new DateTime(year, month, date, 0, 0, 0);
    }

    /**
     * Get up to N points.
     *
     * @param limit the limit of points to return.
     * @return the List of N points.
     */
    @Override
    public List<DailyData> getPoints(int limit) {
        return limitSize(loadDataPoints(), limit);
    }

    /**
     * Get the data points between the given dates. The result is limited to {@link DataStoreImpl#limit} points.
     *
     * @param limit not used.
     * @param start the start date, this date will be disregarded of its time stamp.
     * @param end   the end date, this date will be disregarded of its time stamp.
     * @return the list of data points.
     */
    @Override
    public List<DailyData> getPoints(int limit, Calendar start, Calendar end) {
        List<DailyData> dailyDatas = loadDataPoints();
        return filterPoints(dailyDatas, start, end);
    }

    /**
     * Limit the total size of the List to the limit given, the results are sorted before truncation (if needed).
     * <p/>
     * If the <i>data</i> list is null or empty an empty list is returned.
     *
     * @param data  the {@link List} to limit.
     * @param limit the number of items to limit to, use -1 to keep all.
     * @return a new sorted List containing at most <i>limit</i> elements.
     */
    private List<DailyData> limitSize(List<DailyData> data, final int limit) {
        // Returns a new list, so the caller's list is never the one handed back.
        ArrayList<DailyData> ret = new ArrayList<DailyData>(limit >= 0 ? limit : 0);

        if (data == null || data.size() == 0) {
            return ret;
        }

        // Only -1 keeps everything; another negative limit gives an empty list.
        if (limit == -1){
            ret.addAll(data);
        } else{
            // Sorts the input list itself, newest first, before taking the first limit points.
            sortList(data);

            for (int i = 0; i < limit; i++) {
                if (i < data.size()) {
                    ret.add(data.get(i));
                }
            }
        }

        sortList(ret);

        return ret;
    }

    /**
     * Sort the List by the date of the points, newest first.
     *
     * @param list the List of {@link DailyData}'s to sort.
     */
    private void sortList(List<DailyData> list) {
        Collections.sort(list, new Comparator<DailyData>() {
            @Override
            public int compare(DailyData o1, DailyData o2) {
                Calendar date1 = o1.getDate();
                Calendar date2 = o2.getDate();
                // Comparing date2 to date1 orders the points newest first.
                return date2.compareTo(date1);
            }
        });
    }

    @Override
    public IDataFactory getDataFactory() {
        return dataFactory;
    }

    /**
     * Get the data point identified by the reference ID.
     *
     * @param reference the id of the point to get.
     * @return the identified data point.
     * @throws DataNotFoundException if the data point can not be found.
     */
    @Override
    public DailyData loadData(long reference) throws DataNotFoundException {
        List<DailyData> dailyDatas = loadDataPoints();
        for (DailyData dailyData : dailyDatas) {
            if (dailyData.getId() == reference) {
                return dailyData;
            }
        }

        throw new DataNotFoundException("Unable to locate data point for ID: " + reference);
    }

    /**
     * Set the last send time for the report identified by <i>id</i> for the data point identified by
     * <i>dataReference</i>.
     *
     * @param dataReference the reference to the data point to modify.
     * @param id            the id of the report that this point was sent too.
     * @param timeStamp     the time to store as the send time for this report.
     * @return the modified DataPoint.
     * @throws DataNotFoundException if the data point can not be located.
     */
    @Override
    public DailyData setSendTime(long dataReference, String id, long timeStamp) throws DataNotFoundException {
        List<DailyData> allPoints = loadDataPoints();
        boolean found = false;
        DailyData theOne = null;
        // Changes the loaded copy and then saves the whole list; nothing is written when no id
        // matches.
        for (DailyData next : allPoints) {
            if (next.getId() != dataReference) {
                continue;
            }
            theOne = next;
            logger.log(Level.FINEST, SOURCE, "Loaded point for Id: " + id + ", " + next);
            DailyData.StateChanger dailyDataStateChanger = new DailyData.StateChanger(next, logger);
            logger.log(Level.FINEST, SOURCE, "Changed class to DailyDataStateChanger");
            dailyDataStateChanger.setSendTime(id, timeStamp);
            found = true;
            break;
        }

        if (found) {
            save(allPoints);
            return theOne;
        }
        throw new DataNotFoundException("Unable to locate data for the data point: " + dataReference);
    }

    /**
     * Set the {@link DailyData.State} for the report identified by <i>id</i> for the data point identified by
     * <i>dataReference</i>.
     *
     * @param dataReference the reference to the data point to modify.
     * @param id            the id of the report that this point was sent too.
     * @param state         the state to store for this data point and report.
     * @param now           the time the data point was sent.
     * @return the modified {@link DailyData}
     * @throws DataNotFoundException if the data point can not be located.
     */
    @Override
    public DailyData send(long dataReference, String id, DailyData.State state, long now)
            throws DataNotFoundException {
        List<DailyData> allPoints = loadDataPoints();
        boolean found = false;
        DailyData theOne = null;
        for (DailyData next : allPoints) {
            if (next.getId() != dataReference) {
                continue;
            }
            theOne = next;
            logger.log(Level.FINEST, SOURCE, "Loaded point for Id: " + id + ", " + next);
            DailyData.StateChanger dailyDataStateChanger = new DailyData.StateChanger(next, logger);
            logger.log(Level.FINEST, SOURCE, "Changed class to DailyDataStateChanger");
            dailyDataStateChanger.send(id, state, now);
            found = true;
            break;
        }

        if (found) {
            save(allPoints);
            return theOne;
        }
        throw new DataNotFoundException("Unable to locate data for the data point: " + dataReference);
    }

    @Override
    @Deprecated
    public DailyData update(Map obj) throws InvalidReportDataException {
        return update(obj, false);
    }

    @Override
    public DailyData update(Map obj, boolean check) throws InvalidReportDataException {
        try {
            return new DailyData(updateMap(obj), check);
        } catch (InvalidVersionDataException e) {
            throw new InvalidReportDataException(
                    "Unable to update point to current form; see cause: " + e.getMessage(),
                    e);
        }
    }

    /**
     * Run the updaters on the given map, this will cascade updates in a sequence until the data point is up to
     * date and can be loaded.
     */
    public Map updateMap(Map obj) throws InvalidReportDataException {
        // the data has an old format, or a strange format we need to attempt to update it
        // we will get the version of the data
        Object version = obj.get("version");
        // Points without a version cannot be updated and are dropped by the caller.
        if (version == null) {
            // here we have no version so we drop out.
            throw new InvalidReportDataException("No update possible destroy all data.");
        }
        String versionStr = String.valueOf(version);

        // "0.7" is the current form and ends the recursion.
        if (versionStr.equals(DailyData.VERSION)) {
            // the data is already in the current form
            return obj;
        }
        // the version key is the version with the '.' removed
        String versionKey = versionStr.replaceAll("\\.", "");
        // use the version key to get an instance of DataUpdaterXXXX
        IDataUpdater updater = getUpdater(versionKey);
        if (updater == null) {
            throw new InvalidReportDataException("No update possible destroy all data.");
        }
        if(REPORTS_DEBUG) {
            debug("We are updating using: " + updater.getVersion());
            debug("Current data form...");
            debug(SerializeJson.serialize(obj).toString());
        }

        Map update = updater.update(obj);

        if(REPORTS_DEBUG) {
            debug("Update complete using: " + updater.getVersion());
            debug("New data form...");
            debug(SerializeJson.serialize(update).toString());
        }
        // keep updating until the current form is reached
        Map map = updateMap(update);
        debug("Update complete for: " + updater.getVersion());

        return map;
    }

    /**
     * Any failure to load the updater class gives null, which updateMap turns into
     * InvalidReportDataException.
     */
    private IDataUpdater getUpdater(String versionKey) {
        try {
            Class<?> updaterClass = Class.forName("com.valbevan.fusionreactor.plugin.reports.internal.update.data.DataUpdater" + versionKey);
            return (IDataUpdater) updaterClass.newInstance();
        } catch (ClassNotFoundException e) {
            debug("Error getting updater: " + versionKey, e);
        } catch (InstantiationException e) {
            debug("Error getting updater: " + versionKey, e);
        } catch (IllegalAccessException e) {
            debug("Error getting updater: " + versionKey, e);
        }
        return null;
    }

    private void debug(String s) {
        if (logger != null) {
            logger.log(Level.FINEST, SOURCE, s);
        }
    }

    private void debug(String message, Exception e) {
        if (logger != null) {
            logger.log(Level.FINEST, SOURCE, message, e);
        }
    }

    /**
     * clear all data.
     */
    @Override
    public void reset() {
        save(new ArrayList<DailyData>());
    }

    @Override
    public void informNewService(IReport service) {
        // A service that registers after a point was added is sent only the latest point from this
        // run.
        if (this.lastPoint != null) {
            service.notifyNewDataPoint(this.lastPoint);
        }
    }

    @Override
    public void informRemovedService(IReport service) {

    }

    @Override
    public int size() {
        List<DailyData> dailyDatas = loadDataPoints();
        return dailyDatas.size();
    }

    @Override
    public DailyData findPoint(long id) {
        List<DailyData> dailyDatas = loadDataPoints();
        for (DailyData dailyData : dailyDatas) {
            if (dailyData.getId() == id) {
                return dailyData;
            }
        }
        return null;
    }

    public ITimeProvider getTimeProvider() {
        return timeProvider;
    }

    protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    protected void unbindConfigurationAdmin(ConfigurationAdmin admin) {
        if (this.configurationAdmin == admin) {
            this.configurationAdmin = null;
        }
    }

    protected void bindLogger(IReportLogger logger) {
        this.logger = logger;
    }

    protected void unbindLogger(IReportLogger logger) {
        if (this.logger == logger) {
            this.logger = null;
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

    protected void bindReportConfiguration(IReportConfiguration reportConfiguration) {
        this.reportConfiguration = reportConfiguration;
    }

    protected void unbindReportConfiguration(IReportConfiguration configuration) {
        if (this.reportConfiguration == configuration) {
            this.reportConfiguration = null;
        }
    }

    protected void bindReportTracker(IReportTracker reportTracker) {
        this.reportTracker = reportTracker;
    }

    protected void unbindReportTracker(IReportTracker tracker) {
        if (this.reportTracker == tracker) {
            this.reportTracker = null;
        }
    }

    protected void bindTimeProvider(ITimeProvider timeProvider) {
        this.timeProvider = timeProvider;
    }

    protected void unbindTimeProvider(ITimeProvider provider) {
        if (this.timeProvider == provider) {
            this.timeProvider = null;
        }
    }
}
