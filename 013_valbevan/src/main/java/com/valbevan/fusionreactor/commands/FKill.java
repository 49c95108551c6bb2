/*
 * Stops tracked requests on an administrator's command and renders an HTML result page. doCommand
 * checks the role, takes the tracked-request map from its first argument, reads the mode, id,
 * exempt and backUrl parameters, and answers a missing mode, a missing id or an unknown mode with
 * an error page. doKill then stops one request by its map key, every tracked request, or the
 * request running on a thread found by name, and returns one of the KILLSTATUS codes, which
 * generateReturnPage turns into page text. The map sits in a field that doCommand sets before
 * doKill reads it.
 */
package com.valbevan.fusionreactor.commands;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.plugin.security.Role;
import com.valbevan.fusionreactor.ui.Layout;
import com.valbevan.fusionreactor.ui.PageLayoutEngine;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

/**
 * The FKill class is a Command that terminates tracked requests or threads.
 */

public class FKill extends AbstractCommand {
	// The operation completed normally.
    private static final int KILLSTATUS_OK = 0;
    
    // The request's thread could not be stopped.
    private static final int KILLSTATUS_NOT_KILLED = 1;

    // The requested mode is not supported.
    private static final int KILLSTATUS_MODE_NOT_FOUND = 2;
    
    // The kill operation could not proceed because the requested ID was not found.
    private static final int KILLSTATUS_ID_NOT_FOUND = 3;
    
    // An unknown error occurred.
    private static final int KILLSTATUS_UNKNOWN_ERROR = 4;

    // Not all requests could be killed.
    private static final int KILLSTATUS_NOT_ALL_THREADS_KILLED =5;

    /**
     * The mode field can be set to frid, which means that the request is to
     * be killed by the FusionReactor request identification (FR-ID).
     */
    private static final String MODE_FRID = "frid";

    /**
     * The mode field can be set to all, which means that all threads
     * are to be killed.
     */
    private static final String MODE_ALL = "all";
	
    /**
     * The mode field can be set to name, which means that thread will instead be located by name.
     */
    private static final String MODE_NAME = "name";
    
    /**
     * The tracked requests, keyed by FR-ID.
     */
    private LinkedHashMap fusionRequestMap;
    
    /**
     * Kills the desired thread.
     */
    public void doCommand(Object[] objects) throws InsufficientPrivilegeException {
        // Callers below InstanceAdministrator are stopped by the exception before any parameter is
        // read or anything is killed.
        assertRoleAtLeast(Role.InstanceAdministrator, "Kill Request/Thread");
        // objects[0] must be the LinkedHashMap of tracked requests; doKill reads this field, so it
        // has to be set before doKill runs.
        fusionRequestMap = (LinkedHashMap) objects[0];

        String mode = (String)parameters.get("mode");
        String id = (String)parameters.get("id"); // can be either the FR-ID or the id of a Thread, depending on the mode
        // Only the text "true", in any letter case, turns exemption on; a missing parameter or any
        // other value leaves it false.
        boolean exemptFromTracking = false;
        if (parameters.get("exempt") != null) {
            exemptFromTracking = ((String)parameters.get("exempt")).equalsIgnoreCase("true");
        }

        debug("FKill: [mode: " +  mode + ", id: " + id +"]");

        // Without a mode nothing is killed, and the error page links back through the caller's
        // backUrl.
        if (mode == null) {
           PageLayoutEngine layout = new PageLayoutEngine();
           layout.setHeaderText("Threads &nbsp;|&nbsp; Error");
           layout.setBackUrl((String)parameters.get("backUrl"));

           write(layout.startLayout() + "FKill: 'mode' not specified." + layout.endLayout());
           return;
        }

	// Modes other than 'all' and 'name' require an id.
        if (!mode.equals(MODE_ALL)) {
           // The comparison is case-sensitive and runs before the mode is lowercased, so for
           // example "all" with no id passes, while "ALL" with no id gets the 'id' not specified
           // page.
           if (!mode.equals(MODE_NAME)){
                 // if no id parameter is specified...
                 if (id == null) {
                    PageLayoutEngine layout = new PageLayoutEngine();
                    layout.setHeaderText("Threads &nbsp;|&nbsp; Error");
                    layout.setBackUrl((String)parameters.get("backUrl"));
                    write(layout.startLayout() + "FKill: 'id' not specified." + layout.endLayout());
                    return;
                 }
           }
        }

        // Lowercasing lets "FRID" or "Name" match the constants; an unknown mode such as "pid"
        // gets the Mode Not Found page.
        mode = mode.toLowerCase();
        if (!mode.equals(MODE_FRID) && !mode.equals(MODE_ALL) && !mode.equals(MODE_NAME)) {
           write(generateReturnPage(mode, id, KILLSTATUS_MODE_NOT_FOUND));
           return;
        }

        int killStatus = doKill(mode, id, exemptFromTracking);
        write(generateReturnPage(mode, id, killStatus));
    }

    /**
     * Kills a request or thread according to the given mode.
     * @param mode - either frid, name, or all
     * @return the kill status
     */
    private int doKill(String mode, String id, boolean exemptFromTracking) {
        // Stays UNKNOWN_ERROR only if none of the three branches matches, which doCommand rules
        // out by checking the mode first.
        int killStatus = KILLSTATUS_UNKNOWN_ERROR;
        if (mode.equals(MODE_FRID)) {
           debug("FKill: killing FR-ID: " + id);

           FusionRequest requestToStop;
           // Only the lookup holds the lock on FusionReactor.requestMap; stop and finish below run
           // outside it.
           synchronized(FusionReactor.requestMap) {
               requestToStop = (FusionRequest)fusionRequestMap.get(id);
           }

           if (requestToStop != null) {
               // Soft kill is turned off and the status set to 8 before stop() is tried; on
               // success the status becomes 7 after finish.
               requestToStop.setSoftKillActive(false);
               requestToStop.lcSetStatus(8);
               
               // Exemption comes before stop(), so the flags are cleared whether or not the stop
               // succeeds.
               if (exemptFromTracking) {
                   // Setting all of the flags to false prevents the request from
                   // being tracked any further.
                   requestToStop.getCrashProtectionTrackingFlags().allFalse();
               }
 
               boolean stopped = requestToStop.stop();
               if (stopped) {
                   log("FKill - thread stopped: " + requestToStop.toString());
                   // An IOException from finish is only printed; the result is still 0, the value
                   // of KILLSTATUS_OK, because the thread did stop.
                   try {
						FusionReactor.finish(requestToStop, null, true);
                   } catch (IOException e) {
						e.printStackTrace();
                   }
                   killStatus = 0;
                   requestToStop.lcSetStatus(7);
               } else {
                   log("FKill - thread did not stop: " + requestToStop.toString());
                   killStatus = KILLSTATUS_NOT_KILLED;
               }
           } else {
              log("FKill - thread not found: " + id);
              killStatus = KILLSTATUS_ID_NOT_FOUND;
           }
           debug("FKill: thread terminated.");
        } else if (mode.equals(MODE_ALL)) {
           debug("FKill:  killing all tracked requests (" + fusionRequestMap.size() + " requests currently known to the system)");
           // Starts as OK and drops to NOT_ALL_THREADS_KILLED on the first failure; later
           // successes do not restore it.
           killStatus = KILLSTATUS_OK;
           int killCount = 0;
           FusionRequest[] requests;
           synchronized(FusionReactor.requestMap) {
               // The values are copied to an array under the lock, so the loop works on a fixed
               // snapshot and calls stop() and finish() without holding the lock.
               requests = (FusionRequest[])fusionRequestMap.values().toArray(new FusionRequest[0]);
           }
           for (int i = 0; i < requests.length; i++) {
        	   FusionRequest requestToStop = requests[i];
               // A null entry counts as a failure but does not end the loop.
               if (requestToStop != null) {
                   try {
                       requestToStop.lcSetStatus(8);
                       boolean stopped = requestToStop.stop();
                       // Here exemption follows stop() and runs even when the stop failed, because
                       // the throw comes after it.
                       if (exemptFromTracking) {
                           // Setting all of the flags to false prevents the request from
                           // being tracked any further.
                           requestToStop.getCrashProtectionTrackingFlags().allFalse();
                       }
                       if (!stopped) {
                           // A failed stop is turned into an exception so it takes the catch path:
                           // of three requests where the second will not stop, killCount ends at 2
                           // and the status is NOT_ALL_THREADS_KILLED.
                           throw new Exception("Could not stop this thread.");
                       }
                        FusionReactor.finish(requestToStop, null, true);
                        killCount++;
                        requestToStop.lcSetStatus(7);
                   } catch (Exception e) {
                       // Any exception for one request, including one from finish, is logged and
                       // the loop moves on to the next request.
                       log("FKill: Couldn't kill " + requestToStop.toString() +  "(" + e.getMessage());
                       killStatus = KILLSTATUS_NOT_ALL_THREADS_KILLED;
                   }
               } else {
                   log("FKill - thread not found");
                   killStatus = KILLSTATUS_NOT_ALL_THREADS_KILLED;
               }
           }
           debug("FKill: kill all complete (" + killCount + " threads killed)");
        } else if (mode.equals(MODE_NAME)){
           debug("FKill - Killing thread " + id + " by name.");
           killStatus = KILLSTATUS_OK;
           // In this mode the id is a thread name; if no thread has that name the result is
           // ID_NOT_FOUND.
           Thread theThread = FusionReactor.findThreadByName(id);
           if (theThread != null) {
               FusionRequest[] requests;
               synchronized(FusionReactor.requestMap) {
            	   requests = (FusionRequest[])fusionRequestMap.values().toArray(new FusionRequest[0]);
               }
               for (int i = 0; i < requests.length; i++) {
                   // Threads are compared by identity against the snapshot, not by name.
                   if (requests[i].getThread() == theThread) {
                       FusionRequest requestToStop = requests[i];
                       debug("Killing a FusionReactor Tracked Request");
                       requestToStop.lcSetStatus(8);
                       boolean stopped = requestToStop.stop();
                       if (stopped) {
                           try {
                               FusionReactor.finish(requestToStop, null, true);
                           } catch (IOException e) {
                               e.printStackTrace();
                           }
                           requestToStop.lcSetStatus(7);
                       } else {
                           // In name mode the tracking flags are cleared only when the stop fails;
                           // a request that stops keeps them.
                           killStatus = KILLSTATUS_NOT_KILLED;
                           if (exemptFromTracking) {
                               // Setting all of the flags to false prevents the request from
                               // being tracked any further.
                               requestToStop.getCrashProtectionTrackingFlags().allFalse();
                           }
                       }
                       // Returns after the first matching request, so at most one request is acted
                       // on even if several share the thread.
                       return killStatus;
                   }
               }
               // Reached when the named thread exists but no tracked request runs on it.
               killStatus = KILLSTATUS_ID_NOT_FOUND;
           } else {
              killStatus = KILLSTATUS_ID_NOT_FOUND;
       }
    }
        return killStatus;
   }


    private String generateReturnPage(String mode, String id, int killStatus) {
        String returnPage = new String();
        PageLayoutEngine layout = new PageLayoutEngine();
        layout.setBackUrl((String)parameters.get("backUrl"));
        // Only frid mode puts the escaped id in the header; every other mode, name and an unknown
        // mode included, shows ALL.
        if (mode.equals(MODE_FRID)) {
           layout.setHeaderText("Kill Process &nbsp;|&nbsp; ID: " + escapeHtml(id));
        } else {
           layout.setHeaderText("Kill Process &nbsp;|&nbsp; ALL");
        }

        
        returnPage = layout.startLayout();
        returnPage += "Kill Status: ";
        // A code outside the six constants leaves nothing after "Kill Status: ".
        if (killStatus == KILLSTATUS_OK) {
           returnPage += "OK";
        } else if (killStatus == KILLSTATUS_NOT_KILLED) {
           returnPage += "Not Killed (possible uninterruptible native call)<br><br>";
           // The stack-trace link URL-encodes the id through String.valueOf, so a null id is sent
           // as "null", and passes the encoded fstatus link as its backUrl.
           returnPage += "If the request is currently waiting within a native system call "
                 + "(such as file access or socket activity) then it will not be possible to kill it. "
                 + "For more information, please refer to the <a href='http://www.vendor.example/support/kb/FRS-114.cfm' target='_blank'>Tech Note</a> on the FusionReactor web site. Please Note: "
	             + "As long as the request isn't stuck in the native method call, it will be killed "
	             + "once the call completes and CF regains control of execution. "
	             + "Also, you can find out exactly what is happening with this request by checking its "
                  + "<a href='" + Layout.frLink("ftrace") + "?id=" + URLEncoder.encode(String.valueOf(id)) + "&backUrl=" + URLEncoder.encode(Layout.frLink("fstatus")) + "'>Stack Trace</a>.";

        } else if (killStatus == KILLSTATUS_MODE_NOT_FOUND) {
           returnPage += "Mode Not Found";
        } else if (killStatus == KILLSTATUS_ID_NOT_FOUND) {
           returnPage += "ID Not Found";
        } else if (killStatus == KILLSTATUS_UNKNOWN_ERROR) {
           returnPage += "Unknown Error";
        } else if (killStatus == KILLSTATUS_NOT_ALL_THREADS_KILLED){
           returnPage += "Not All Threads Killed";
        }
        returnPage += layout.endLayout();
        return returnPage;
    }

    /**
     * Replaces the five characters that matter in HTML markup with entities and copies all others,
     * so a<b&"c" becomes a&lt;b&amp;&quot;c&quot;; a null input becomes the text "null" through
     * String.valueOf.
     */
    private static String escapeHtml(String s) {
        String text = String.valueOf(s);
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
