/*
 * Stand-in for the ColdFusion server's request context (coldfusion.filter.FusionContext), which is not served by
 * any registry. Compile-time only: in a ColdFusion server the real class is used. Holds the current request's page
 * path (and its application's root path) per thread.
 */
package coldfusion.filter;

public class FusionContext {

    private static final ThreadLocal<FusionContext> CURRENT = new ThreadLocal<FusionContext>();

    private final String pagePath;

    /**
     * The root folder of the request's application, read by the agent's transaction naming pointcut.
     */
    private final String applicationPath;

    public FusionContext(String pagePath) {
        this(pagePath, null);
    }

    public FusionContext(String pagePath, String applicationPath) {
        this.pagePath = pagePath;
        this.applicationPath = applicationPath;
        CURRENT.set(this);
    }

    public static FusionContext getCurrent() {
        return CURRENT.get();
    }

    public String getPagePath() {
        return pagePath;
    }
}
