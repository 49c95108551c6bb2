package com.valbevan.fusionreactor.plugin.reports.internal.data;

import com.valbevan.fusionreactor.plugin.reports.DailyData;
import com.valbevan.fusionreactor.plugin.reports.IDataFactory;
import com.valbevan.fusionreactor.plugin.reports.IReportConfiguration;
import com.valbevan.fusionreactor.plugin.reports.IReportLogger;
import com.valbevan.fusionreactor.plugin.reports.ITimeProvider;

import java.util.logging.Level;

import org.osgi.service.cm.Configuration;

/**
 * Creates DailyData points whose ids come from the time provider, forced to rise strictly for the
 * life of this instance.
 */
public class DataFactoryImpl implements IDataFactory {


    private final long serverstart;
    private final IReportConfiguration configuration;
    private final ITimeProvider timeProvider;
    private final Configuration config;
    private final IReportLogger logger;

    /**
     * -1 marks that no id has been issued yet; the first call takes the current time as is.
     */
    private long lastId = -1;


    public DataFactoryImpl(long serverstart, IReportConfiguration configuration, Configuration config,
                           IReportLogger logger, ITimeProvider timeProvider) {
        this.config = config;
        this.logger = logger;
        this.serverstart = serverstart;
        this.configuration = configuration;
        this.timeProvider = timeProvider;
    }

    @Override
    public DailyData getNewPoint() {
        // Every factory method takes its id from checkGetId, so all three kinds of point share one
        // rising sequence.
        long id = checkGetId();
        debug("Creating new Point with ID: " + id);
        return new DailyData(id, serverstart, configuration, timeProvider);
    }

    /**
     * Get a new id for the data point.
     * <p/>
     * The id that is returned is <i>guaranteed</i> to be newer than the current data points where possible. This means
     * that we can make a reasonable assumption that the list of points can be sorted by the id or by the date and the
     * results are the same.
     *
     * @return the id to use for the data point.
     */
    private long checkGetId() {
        // get the current time
        long id = timeProvider.getCurrentTimeMillis();
        // Only ids issued by this instance count; ids already stored are not seen here.
        if (lastId == -1) {
            // if lastid is -1 we have not loaded anything so we just go with now
            lastId = id;
            return id;
        }
        // if we already have a lastId then we run a loop to ensure that the new id is larger than the old.
        // todo need to know how likely this is.
        while (id <= lastId) {
            // Steps one past the last id, so two calls in the same millisecond give, for example,
            // 1000 and then 1001.
            id++;
        }

        lastId = id;
        return id;
    }

    private void debug(String message) {
        if (logger != null) {
            logger.log(Level.FINEST, "DataFactory", message);
        }
    }


    @Override
    public DailyData getNewNullPoint() {
        long id = checkGetId();
        debug("Creating new Null Point with ID: " + id);
        return new DailyData(id, timeProvider);
    }

    @Override
    public DailyData rotatePoint(DailyData dailyData) {
        long id = checkGetId();
        debug(String.format("Rotating point %s, into new point %s", dailyData.toString(), id));
        return new DailyData(id, serverstart, configuration, dailyData, timeProvider);
    }
}
