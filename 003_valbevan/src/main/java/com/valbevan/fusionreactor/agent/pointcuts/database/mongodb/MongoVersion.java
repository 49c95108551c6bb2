/*
 * Holds a driver major and minor version; isGreater means at or above, so 3.2 against 3.0 or 3.2
 * is true.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb;

class MongoVersion
{
    private final int major;
    private final int minor;

    MongoVersion(int major, int minor)
    {
        this.major = major;
        this.minor = minor;
    }

    boolean isGreater(int major, int minor)
    {
        if (this.major > major)
        {
            return true;
        }
        else if (this.major < major)
        {
            return false;
        }
        // With equal majors the minor decides inclusively.
        return this.minor >= minor;
    }
}
