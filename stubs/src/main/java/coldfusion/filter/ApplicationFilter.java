/*
 * Stand-in for the ColdFusion server's application filter (coldfusion.filter.ApplicationFilter), which is not served
 * by any registry. Holds only the member the agent's pointcuts weave: invoke(FusionContext), through which the server
 * runs each CFM request (the page runs in the filters after it; the stand-in has none).
 */
package coldfusion.filter;

public class ApplicationFilter {

    public void invoke(FusionContext context) throws Throwable {
    }
}
