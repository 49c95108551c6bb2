/*
 * Decides, for each HTTP request, which crash-protection checks apply (runtime, memory, request
 * quantity) and whether the request counts in statistics. The static factory first reads the
 * global configuration switch. It then asks the shared crash-protection filter list for a decision
 * and maps three things onto four public boolean flags: the decision's result, whether a rule
 * fired, and that rule's "scope" property. The list type and the rule's "track_stats" property
 * then set the statistics flag, and allFalse lets a caller clear every flag afterwards.
 */
package com.valbevan.fusionreactor.filter;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.semanticlist.IncludeExcludeListDecision;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds public, mutable flags; the private constructor means instances come from the factory, with
 * cpIncludeInStats starting true and the rest false.
 */
public class CPTrackingFlags {

    /**
     * Do we track runtime for the request
     */
    public boolean cpTrackRuntime;

    /**
     * Do we track memory for the request
     */
    public boolean cpTrackMemory;

    /**
     * Do we track the request quantity for the request
     */
    public boolean cpTrackRequestQuantity;
    /**
     * Whether to include in stats
     */
    public boolean cpIncludeInStats = true;

    /**
     * Only intended to be constructed with getCPTrackingFlagsForRequest
     */
    private CPTrackingFlags() {
    }

    public String toString(){

        return "Runtime Protection: " + cpTrackRuntime + ", " +
                "Memory Protection: " + cpTrackMemory + ", " +
                "Quantity Protection: " + cpTrackRequestQuantity + ", "  +
                "Track Runtime: " + cpIncludeInStats;

    }

    /**
     * Retrieve the CPTrackingFlags object for a particular request
     * @param request - the request
     * @return - the CPTrackingFlags object
     */
    static CPTrackingFlags getCPTrackingFlagsForRequest(HttpServletRequest request) {


        // A missing key counts as inactive, and then every flag is true and the filter list is
        // never consulted.
        if (!FusionReactor.configuration.getBooleanValue("crashprotection.exception.active", false)) {
            CPTrackingFlags cpRestrictionsDisabledFlags = new CPTrackingFlags();
            cpRestrictionsDisabledFlags.cpIncludeInStats = true;
            cpRestrictionsDisabledFlags.cpTrackMemory = true;
            cpRestrictionsDisabledFlags.cpTrackRequestQuantity = true;
            cpRestrictionsDisabledFlags.cpTrackRuntime = true;
            return cpRestrictionsDisabledFlags;
        }

        // A true result is handled as a blacklist match that turns tracking on, a false result as
        // a whitelist case that turns it off.
        IncludeExcludeListDecision crashProtectionDecision =  FusionReactor.crashProtectionFilterList.getDecision(request);

        CPTrackingFlags returnObject = new CPTrackingFlags();

        // Blacklist
        if (crashProtectionDecision.getResult()){
            // On a blacklist match, scope "TIMEOUT" enables only runtime tracking, while any other
            // scope, or no fired rule, enables all three.
            if (crashProtectionDecision.ruleFired()){
                String cpRuleScope = crashProtectionDecision.getRule().getStringProperty("scope");

                // The rule's scope must be non-null here, since equals is called on it; the
                // comparison is case-sensitive.
                if (cpRuleScope.equals("TIMEOUT")){

                    returnObject.cpTrackRuntime = true;
                    returnObject.cpTrackMemory = false;
                    returnObject.cpTrackRequestQuantity = false;

                } else {

                    returnObject.cpTrackRuntime = true;
                    returnObject.cpTrackMemory = true;
                    returnObject.cpTrackRequestQuantity = true;

                }

            } else {

                returnObject.cpTrackRuntime = true;
                returnObject.cpTrackMemory = true;
                returnObject.cpTrackRequestQuantity = true;

            }

        // Whitelist
        } else {

            // Found list entry
            if (crashProtectionDecision.ruleFired()){

                // get rule
                String cpRuleScope = crashProtectionDecision.getRule().getStringProperty("scope");

                // timeout only scope: track memory and request quantity, not runtime
                if (cpRuleScope.equals("TIMEOUT")){

                    // This mirrors the blacklist TIMEOUT case: runtime tracking is off, memory and
                    // quantity tracking stay on.
                    returnObject.cpTrackRuntime = false;
                    returnObject.cpTrackMemory = true;
                    returnObject.cpTrackRequestQuantity = true;

                // any other scope: no restriction
                } else {

                    returnObject.cpTrackRuntime = false;
                    returnObject.cpTrackMemory = false;
                    returnObject.cpTrackRequestQuantity = false;

                }

            // no list entry: no restriction
            } else {

                returnObject.cpTrackRuntime = false;
                returnObject.cpTrackMemory = false;
                returnObject.cpTrackRequestQuantity = false;
            }


        }

        // With list type 0 the request is always counted, whatever the rule says.
        if (FusionReactor.crashProtectionFilterList.getType() == 0){
            returnObject.cpIncludeInStats = true;
        } else {

            if (crashProtectionDecision.ruleFired()){
                // Boolean.valueOf is true only for "true" in any case, so "TRUE" gives true while
                // "yes", an empty string or null gives false.
                returnObject.cpIncludeInStats = Boolean.valueOf(crashProtectionDecision.getRule().getStringProperty("track_stats"));
            } else {
                // Under a nonzero list type, a request that matched no rule still counts in
                // statistics.
                returnObject.cpIncludeInStats = true;
            }


        }

        return returnObject;

    }

    /**
     * Clears the statistics flag too, so the request is neither tracked nor counted.
     */
    public void allFalse() {
        this.cpIncludeInStats = false;
        this.cpTrackMemory = false;
        this.cpTrackRuntime = false;
        this.cpTrackRequestQuantity = false;
    }
}
