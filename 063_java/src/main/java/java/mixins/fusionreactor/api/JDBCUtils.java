package java.mixins.fusionreactor.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Decides which JDBC driver classes the JDBC mixins leave alone; the agent's driver pointcut then
 * tracks those instead.
 */
public class JDBCUtils
{
    /**
     * Internal name prefixes from the comma separated fr.jdbc.mixins.excludes property, for example
     * "org/h2/,com/mysql/"; empty when the property is unset.
     */
    private static final List<String> EXCLUDED_DRIVERS;

    static
    {
        List<String> excludes = new ArrayList<String>();
        String property = System.getProperty("fr.jdbc.mixins.excludes");
        if (property != null)
        {
            for (String exclude : property.split(","))
            {
                String trimmed = exclude.trim();
                if (!trimmed.isEmpty())
                {
                    excludes.add(trimmed.replace('.', '/'));
                }
            }
        }
        EXCLUDED_DRIVERS = Collections.unmodifiableList(excludes);
    }

    private JDBCUtils()
    {
    }

    /**
     * @param className the driver class name, in internal (slash) or dotted form
     * @return true if the JDBC mixins must not handle this driver
     */
    public static boolean isExcluded(String className)
    {
        if (className == null)
        {
            return false;
        }
        String name = className.replace('.', '/');
        for (String exclude : EXCLUDED_DRIVERS)
        {
            if (name.startsWith(exclude))
            {
                return true;
            }
        }
        return false;
    }
}
