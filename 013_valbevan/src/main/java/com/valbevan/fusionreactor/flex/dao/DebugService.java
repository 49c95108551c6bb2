package com.valbevan.fusionreactor.flex.dao;

import com.valbevan.fusionreactor.config.ConfigurationDefaults;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.PageMetrics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sql.RowSet;

/**
 * Methods to access the debug data for the core application.
 */
public class DebugService {
	private List QUERIESGROUPEDEXECUTIONTIMES;
	private Collection CFCSGROUPED;
	private List TEMPLATES;
	private List TRACE;
	private List CTEMPLATES;
	private General GENERAL;
	private List QUERIESGROUPEDRECORDSRETURNED;
	private List QUERIES;
	private List CFCS;

	//TO BE USED WITH ROWSETS
	protected static String cfmlDebugColumnAttributes = "ATTRIBUTES";
	protected static String cfmlDebugColumnBody = "BODY";
	protected static String cfmlDebugColumnCachedquery = "CACHEDQUERY";
	protected static String cfmlDebugColumnCategory = "CATEGORY";
	protected static String cfmlDebugColumnDatasource = "DATASOURCE";
	protected static String cfmlDebugColumnEndtime = "ENDTIME";
	protected static String cfmlDebugColumnLine = "LINE";
	protected static String cfmlDebugColumnMessage = "MESSAGE";
	protected static String cfmlDebugColumnName = "NAME";
	protected static String cfmlDebugColumnParent = "PARENT";
	protected static String cfmlDebugColumnPriority = "PRIORITY";  
	protected static String cfmlDebugColumnResult = "RESULT"; 
	protected static String cfmlDebugColumnRowcount = "ROWCOUNT"; 
	protected static String cfmlDebugColumnStacktrace = "STACKTRACE"; 
	protected static String cfmlDebugColumnStarttime = "STARTTIME"; 
	protected static String cfmlDebugColumnTemplate = "TEMPLATE"; 
	protected static String cfmlDebugColumnTimestamp = "TIMESTAMP"; 
	protected static String cfmlDebugColumnType = "TYPE"; 
	protected static String cfmlDebugColumnUrl = "URL";

	/**
	 * Static and shared by every instance and thread, so the last call to setData or setRowData
	 * decides what getDebugInfoStruct() processes.
	 */
	private static Object rss;
	
	private General general;
	
	//TO BE USED WITH AMF MAPS AND RECORDSETS
	protected static String amfDebugColumnEventType = "EventType";
	protected static String amfDebugColumnName = "Name";
	protected static String amfDebugColumnStartTime = "StartTime";
	protected static String amfDebugColumnEndTime = "EndTime";
	protected static String amfDebugColumnTemplate = "Template";
	protected static String amfDebugColumnParent = "Parent";
	protected static String amfDebugColumnLine = "Line";  
	protected static String amfDebugColumnURL = "URL"; 
	protected static String amfDebugColumnResult = "Result";
	protected static String amfDebugColumnDataSource = "DataSource";
	protected static String amfDebugColumnRowCount = "RowCount"; 
	protected static String amfDebugColumnCachedQuery = "CachedQuery"; 
	protected static String amfDebugColumnMessage = "Message"; 
	protected static String amfDebugColumnBody = "Body"; 
	protected static String amfDebugColumnCategory = "Category"; 
	protected static String amfDebugColumnPriority = "Priority";
	protected static String amfDebugColumnAttributes = "Attributes";
	protected static String amfDebugColumnStackTrace = "StackTrace";

	/**
	 * Sets the debug data and attaches it to the request running on the current thread.
	 * 
	 * @param rd The debug data.  Must only be a RowSet or a Vector containing Map objects.
	 */
	public static void setData(Object rd) {
		rss = rd;
		FusionRequest fusionRequest = FusionReactor.getRequestByThread(Thread.currentThread());
		// Throws NullPointerException if no request is registered for the current thread; rss has
		// already been replaced by then.
		fusionRequest.setCfDebugData(rd);
	}

	/**
	 * Depending on the type of the stored data, this method will process it
	 * and return a DebugService object with the content separated, or else will simply
	 * return itself if the data is of neither type.
	 * 
	 * @return this object, filled with the processed debug data
	 * @throws DAOException
	 */
	public DebugService getDebugInfoStruct() throws DAOException {
		if (rss instanceof RowSet) {
			return processDebugData((RowSet)rss);
		} else if (rss instanceof Vector) {
			//AMF handling (BLAZE DS)
			return processDebugData((Vector)rss);
		}

		return this;
	}
	
	// Looks the request up by id in the active requests, then the finished requests,
	// then the requests with the highest page counts, and processes its debug data.
	// Returns itself if no matching request is found.
	public DebugService getDebugInfoStruct(final String id) throws DAOException {
		FusionRequest fr = null;
		
		//Try to find the query in the currently active requests
		synchronized(FusionReactor.requestMap){
			// A null id skips all three lookups, and this object is returned unchanged.
			fr = id != null ? (FusionRequest)FusionReactor.requestMap.get(id) : null;
		}

		//Try to find the query in the finished requests
		if (fr == null && id != null) {
			synchronized(FusionReactor.finishedRequests){
				for (int i = 0; i<FusionReactor.finishedRequests.size(); i++) {
					if (id.equals(FusionReactor.finishedRequests.get(i).getRequestId())) {
						fr = FusionReactor.finishedRequests.get(i);
						break;
					}
				}
			}
		}

		//Try to find the query in the queries with most hits
		if (fr == null && id != null){
			synchronized(PageMetrics.highestPageCountsMutex) {
				// Assumes highestPageCounts has at least this many slots, each non-null; a larger
				// configured size or an empty slot throws.
				int metricsQ = FusionReactor.configuration.getIntValue("metrics.longest_queue_size",ConfigurationDefaults.Q_METRICS_QUEUESIZE);
				// Scans from the end of the array toward index 0 and stops at the first match.
				for (int i = metricsQ-1; i >= 0; i--) {
					if (id.equals(PageMetrics.highestPageCounts[i].getRequestId())) {
						fr = PageMetrics.highestPageCounts[i];
						break;
					}
				}
			}
		}


		//If the request can be found in any of the three requests lists, then return the debug data
		if (fr != null && fr.getCfDebugData() instanceof RowSet) {
			return processDebugData((RowSet)fr.getCfDebugData());
		} else if (fr != null && fr.getCfDebugData() instanceof Vector) {
			return processDebugData((Vector)fr.getCfDebugData());
		}

		return this;
	}

	/**
	 * Walks both request collections under their locks, but what it finds is discarded; the result
	 * is always an empty list.
	 */
	public List getRequestList() throws DAOException {
		FusionRequest fr = null;

		synchronized(FusionReactor.requestMap){
			Iterator it = FusionReactor.requestMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry request = (Map.Entry)it.next();
				fr = (FusionRequest)request.getValue();
			}
		}

		synchronized(FusionReactor.finishedRequests){
			for (int i = 0; i<FusionReactor.finishedRequests.size(); i++) {
				fr = FusionReactor.finishedRequests.get(i);
			}
		}
		
		// Always an empty list
		return new ArrayList();
	}



	/**
	 * Resets every list on each call, so results from an earlier call are lost; the grouped query
	 * lists end up as the same list as QUERIES.
	 */
	public DebugService processDebugData(RowSet rs) throws DAOException {

		QUERIESGROUPEDEXECUTIONTIMES = new ArrayList();
		CFCSGROUPED = new ArrayList();
		TEMPLATES = new ArrayList();
		TRACE = new ArrayList();
		CTEMPLATES = new ArrayList();
		QUERIESGROUPEDRECORDSRETURNED = new ArrayList();
		QUERIES = new ArrayList();
		CFCS = new ArrayList();

		// The general field is never assigned in this class, so the fixed placeholder values are
		// always used.
		if(general==null){
			//Create the general information object...
			GENERAL = new General(
						"None" , 
						"ColdFusion Server Developer 7,0,2,142559 " , 
						"English (US)" , 
						"127.0.0.1" , 
						"127.0.0.1" , 
						"template" , 
						"timeStamp" , 
						"Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322)"
			);
		}else{
			GENERAL = general;
		}
		try {
			// An SQLException is swallowed, leaving the lists partly filled with the rows read
			// before the failure.
			while(rs.next()){
				String type =rs.getString(cfmlDebugColumnType);
				String template =rs.getString(cfmlDebugColumnTemplate);
				String parent =rs.getString(cfmlDebugColumnParent);  

				if(type !=null){ //NOTE: sometime type is null?
					if(type.equalsIgnoreCase("TRACE")){
						TRACE.add(new Trace(rs));
					}else if(type.equalsIgnoreCase("TEMPLATE")){
						// A TEMPLATE row with a null template or a null parent throws
						// NullPointerException, which the SQLException handler does not catch.
						if(template.startsWith("CFC[")){
							Cfc cfc	= new Cfc(rs);
							// CFC entries whose total time is not positive are dropped before
							// grouping.
							if(cfc.totaltime >0)
								CFCS.add(cfc);  
						}else{
							if(template.startsWith("CFIDE\\")){
								//Do nothing for now...
							}else{
								// Top-level templates, whose parent is empty or an Application
								// file, go to TEMPLATES; all others go to CTEMPLATES.
								if(parent.equals("") || parent.endsWith("Application.cfm") || parent.endsWith("Application.cfc") ){
									TEMPLATES.add(new Template(rs)); 
								}
								else
									CTEMPLATES.add(new Template(rs));
							}
						}
					}

					// Checked apart from the branch above, so the type alone decides whether a row
					// is a query.
					if(type.equalsIgnoreCase("sqlquery") || type.equalsIgnoreCase("StoredProcedure")){
						QUERIES.add(new Query(rs));
					}
				}
			}
		}
		catch(SQLException sqlex){
			//SQL EXCEPTION , if can happen
		}

		// Both grouped query lists are the same object as QUERIES, so a change through one shows
		// in all three.
		QUERIESGROUPEDEXECUTIONTIMES = QUERIES; 
		QUERIESGROUPEDRECORDSRETURNED = QUERIES;

		CFCSGROUPED = groupCfcs(CFCS);


		//Return this objec to the requesting service
		return this;

	}

	//AMF support
	@SuppressWarnings("unchecked")
	public DebugService processDebugData(Vector v) throws DAOException {

		QUERIESGROUPEDEXECUTIONTIMES = new ArrayList();
		CFCSGROUPED = new ArrayList();
		TEMPLATES = new ArrayList();
		TRACE = new ArrayList();
		CTEMPLATES = new ArrayList();
		QUERIESGROUPEDRECORDSRETURNED = new ArrayList();
		QUERIES = new ArrayList();
		CFCS = new ArrayList();

		if(general==null){
			//Create the general information object...
			GENERAL = new General(
						"None" , 
						"ColdFusion Server Developer 7,0,2,142559 " , 
						"English (US)" , 
						"127.0.0.1" , 
						"127.0.0.1" , 
						"template" , 
						"timeStamp" , 
						"Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322)"
			);
		}else{
			GENERAL = general;
		}
		// Every Vector element must be a Map; any exception, including a ClassCastException, is
		// swallowed and ends processing early.
		try {
			Iterator it = v.iterator();
			while(it.hasNext()){
				Map rs = (Map)it.next();
				
				// The AMF keys use mixed case, as "EventType" not "TYPE", unlike the RowSet column
				// names.
				String type = (String)rs.get(amfDebugColumnEventType);
				String template = (String)rs.get(amfDebugColumnTemplate);
				String parent = (String)rs.get(amfDebugColumnParent);

				if(type !=null){ //NOTE: sometime type is null?
					if(type.equalsIgnoreCase("TRACE")){
						TRACE.add(new Trace(rs));
					}else if(type.equalsIgnoreCase("TEMPLATE")){
						if(template.startsWith("CFC[")){
							Cfc cfc	= new Cfc(rs);
							if(cfc.totaltime >0)
								CFCS.add(cfc);  
						}else{
							if(template.startsWith("CFIDE\\")){
								//Do nothing for now...
							}else{
								if(parent.equals("") || parent.endsWith("Application.cfm") || parent.endsWith("Application.cfc") ){
									TEMPLATES.add(new Template(rs)); 
								}
								else
									CTEMPLATES.add(new Template(rs));
							}
						}
					}

					if(type.equalsIgnoreCase("sqlquery") || type.equalsIgnoreCase("StoredProcedure")){
						QUERIES.add(new Query(rs));
					}
				}
			}
		}
		catch(Exception sqlex){
			//SQL EXCEPTION , if can happen
		}

		QUERIESGROUPEDEXECUTIONTIMES = QUERIES; 
		QUERIESGROUPEDRECORDSRETURNED = QUERIES;

		CFCSGROUPED = groupCfcs(CFCS);


		//Return this objec to the requesting service
		return this;

	}
	
	// Merges CFC entries with the same name, summing instances and times
	private Collection groupCfcs(final List cfcs) {
		final Map groupedCfcs = new HashMap();
		
		for (Iterator it = cfcs.iterator(); it.hasNext();) {
			Cfc cfc = (Cfc) it.next();
			// A copy of the first entry for a name becomes the group record, so the CFCS entry keeps
			// its own timing.
			if (groupedCfcs.containsKey(cfc.getCfc())) {
				Cfc groupedCfc = (Cfc) groupedCfcs.get(cfc.getCfc());
				// Each merged entry adds one instance, so the first entry must already count one;
				// for example, times 10 and 20 give an average of 30 / 2 = 15.
				groupedCfc.setTotalinstances(groupedCfc.getTotalinstances() + 1);
				groupedCfc.setTotaltime(groupedCfc.getTotaltime() + cfc.getTotaltime());
				if (groupedCfc.getTotaltime() > 0)
					groupedCfc.setAvgtime(groupedCfc.getTotaltime() / groupedCfc.getTotalinstances());
				else
					groupedCfc.setAvgtime(0);
				groupedCfcs.put(groupedCfc.getCfc(), groupedCfc);
			}
			else {
				Map first = new HashMap();
				first.put(amfDebugColumnStartTime, Long.valueOf(cfc.getStarttime()));
				first.put(amfDebugColumnEndTime, Long.valueOf(cfc.getEndtime()));
				first.put(amfDebugColumnTemplate, cfc.getCfc());
				groupedCfcs.put(cfc.getCfc(), new Cfc(first));
			}
		}
		// HashMap values come back in no fixed order.
		return groupedCfcs.values();
	}
	
	public List getCFCS() {
		return CFCS;
	}

	public void setCFCS(final List cfcs) {
		CFCS = cfcs;
	}

	public Collection getCFCSGROUPED() {
		return CFCSGROUPED;
	}

	public void setCFCSGROUPED(final Collection cfcsGrouped) {
		CFCSGROUPED = cfcsGrouped;
	}

	public List getCTEMPLATES() {
		return CTEMPLATES;
	}

	public void setCTEMPLATES(final List templates) {
		CTEMPLATES = templates;
	}

	public General getGENERAL() {
		return GENERAL;
	}

	public void setGENERAL(final General general) {
		GENERAL = general;
	}

	public List getQUERIES() {
		return QUERIES;
	}

	public void setQUERIES(final List queries) {
		QUERIES = queries;
	}

	public List getQUERIESGROUPEDEXECUTIONTIMES() {
		return QUERIESGROUPEDEXECUTIONTIMES;
	}

	public void setQUERIESGROUPEDEXECUTIONTIMES(final List queriesGroupedExecutionTimes) {
		QUERIESGROUPEDEXECUTIONTIMES = queriesGroupedExecutionTimes;
	}

	public List getQUERIESGROUPEDRECORDSRETURNED() {
		return QUERIESGROUPEDRECORDSRETURNED;
	}

	public void setQUERIESGROUPEDRECORDSRETURNED(final List queriesGroupedRecordsReturned) {
		QUERIESGROUPEDRECORDSRETURNED = queriesGroupedRecordsReturned;
	}

	public List getTEMPLATES() {
		return TEMPLATES;
	}

	public void setTEMPLATES(final List templates) {
		TEMPLATES = templates;
	}

	public List getTRACE() {
		return TRACE;
	}

	public void setTRACE(final List trace) {
		TRACE = trace;
	}
	
	public static void setRowData(final RowSet data ){
		// A null RowSet is ignored, so the earlier data stays in place.
		if(data != null)
			DebugService.rss = data;
	}
}
