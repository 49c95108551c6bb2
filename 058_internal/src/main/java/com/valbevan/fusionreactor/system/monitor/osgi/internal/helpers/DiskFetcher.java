package com.valbevan.fusionreactor.system.monitor.osgi.internal.helpers;

import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.service.sigar.SigarServiceManager;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hyperic.sigar.FileSystem;
import org.hyperic.sigar.FileSystemUsage;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

/**
 * Fetcher for retrieving the current list of disks and associated metrics. The metrics may vary depending on the level
 * of data available from {@link Sigar}
 *
 */
public final class DiskFetcher {
    // The sigar instance to utilise
    private final Sigar sigar;

    /**
     * CTOR
     *
     * @param sigar the instance for retrieving the data
     */
    public DiskFetcher(Sigar sigar) {
        // A null argument falls back to a fresh Sigar instance, so the sigar field is never null
        // after construction.
        if (sigar == null) {
            this.sigar = new Sigar();
        } else {
            this.sigar = sigar;
        }
    }

    /**
     * Get the current list of disks available as local drives from Sigar. If the {@code onlyLocalHDD} parameter is
     * false, then we also return a list of Root drive details.
     *
     * @param onlyLocalHDD if only local drives should be returned
     *
     * @return the list of disks as specified by the input parameter
     */
    public List<Disk> getDriveList(boolean onlyLocalHDD) {
        // The list is freshly built and mutable, so root drives can be appended to it and the
        // result sorted in place.
        final List<Disk> drivesList = getLocalDisksFromSigar( onlyLocalHDD );
        // Root drives are only added when all drives are requested
        if( onlyLocalHDD )
            return drivesList;

        // Roots whose name matches a Sigar entry are skipped, because Disk equality compares only
        // the name; the Sigar entry wins since it carries the device and type details.
        final List<Disk> rootDrives = getRootDriveNames();
        for( final Disk root : rootDrives ) {
            if( !drivesList.contains( root ) )
                drivesList.add( root );
        }
        // Sorting uses Disk.compareTo, so the result is ordered by name only, using case-sensitive
        // String ordering.
        Collections.sort( drivesList );
        return drivesList;
    }

    private List<Disk> getLocalDisksFromSigar(boolean onlyLocalHDD) {
        final List<Disk> disks = new ArrayList<Disk>();
        if( sigar == null )
            return disks;

        FileSystem[] systems;
        // When the Sigar service is unavailable, or the listing fails, the loop runs over an empty
        // array and an empty list is returned instead of an error.
        if( SigarServiceManager.sigarAvailable() ) {
            try {
                systems = sigar.getFileSystemList();
            } catch( SigarException e ) {
                systems = new FileSystem[0];
            }
        } else
            systems = new FileSystem[0];
        for( final FileSystem system : systems ) {
            // With onlyLocalHDD set, network, remote and other non-local filesystems are dropped
            // before any usage lookup is made.
            if( onlyLocalHDD && system.getType() != FileSystem.TYPE_LOCAL_DISK )
                continue;

            final String name = system.getDirName();
            final String devName = system.getDevName();
            final String type = system.getTypeName();
            final String sysType = system.getSysTypeName();
            // A usage of -1 with zero sizes marks a disk whose usage could not be read; the Disk
            // constructor turns the -1 into -100 after its scaling.
            double usage = -1;
            long size = 0, used = 0;
            if( SigarServiceManager.sigarAvailable() ) {
                try {
                    final FileSystemUsage fileSystemUsage = sigar.getFileSystemUsage( name );
                    usage = fileSystemUsage.getUsePercent();
                    used = fileSystemUsage.getUsed();
                    size = fileSystemUsage.getTotal();
                } catch( SigarException e ) {
                    // ignore as we probably couldn't retrieve usage data
                }
            }
            // Entries are kept even when their usage lookup failed, so a listed disk may carry
            // only the placeholder values.
            disks.add( new Disk( name, devName, type, sysType, usage, used, size ) );
        }

        return disks;
    }

    private List<Disk> getRootDriveNames() {
        final List<Disk> disks = new ArrayList<Disk>();
        // File.listRoots() gives one root on Unix-like systems ("/") and one per drive letter on
        // Windows, for example "C:\".
        for( final File file : File.listRoots() ) {
            final String name = file.toString();
            double usedPer = -1;
            long used = 0, size = 0;
            // The root's own path is passed to Sigar as the filesystem name; a lookup failure
            // keeps the -1 and zero placeholders.
            if( sigar != null && SigarServiceManager.sigarAvailable() ) {
                try {
                    final FileSystemUsage system = sigar.getFileSystemUsage( name );
                    usedPer = system.getUsePercent();
                    used = system.getUsed();
                    size = system.getTotal();
                } catch( SigarException e ) {
                    // ignore exception as we couldn't get more usage data
                }
            }
            // Root entries have no device or type details, so the "Unknown" literals fill the
            // fields that the constructor requires to be non-null.
            disks.add( new Disk( name, "Unknown", "Unknown", "Unknown", usedPer, used, size ) );
        }

        return disks;
    }

    /**
     * Data object for storing information such as size, type, name, and usage.
     */
    public static final class Disk implements Comparable<Disk> {
        private final String name;
        private final String devName;
        private final String type;
        private final String sysType;
        private final double usage;
        private final long size;
        private final long used;

        /**
         * The sizes are divided by 1024 here, and usage is multiplied by 100 before rounding, so
         * getters return the scaled values, not Sigar's raw ones.
         */
        private Disk(String name, String devName, String type, String sysType, double usage, long used, long size) {
            if( name == null || devName == null || type == null || sysType == null )
                throw new InvalidParameterException( "All parameters must have a value" );

            this.name = name;
            this.devName = devName;
            this.type = type;
            this.sysType = sysType;
            // The ratio from getUsePercent is turned into a percentage, for example 0.4567 becomes
            // about 45.67 once Formatter.round applies.
            this.usage = Formatter.round( usage * 100 );
            // Integer division truncates, for example 1,048,575 becomes 1023.
            this.size = size / 1024;
            this.used = used / 1024;
        }

        @Override public int hashCode() {
            return name.hashCode();
        }

        @Override public boolean equals(Object o) {
            if( this == o )
                return true;

            if( !(o instanceof Disk) )
                return false;

            final Disk disk = (Disk) o;
            return name.equals( disk.name );
        }

        @Override public String toString() {
            return "\"" + getName() + "\" \"" + getDevName() + "\" \"" + getSysType() + "\" \"" + getType() + "\" " + getSize() + " " + getUsage() + " " + getUsed();
        }

        /**
         * Get the total amount of disk space.
         *
         * @return the amount of disk space.
         */
        public long getSize() {
            return size;
        }

        /**
         * Get the system type.
         *
         * @return the system type or 'Unknown' if it cant be determined
         *
         * @see org.hyperic.sigar.FileSystem#getSysTypeName()
         */
        public String getSysType() {
            return sysType;
        }

        /**
         * The percentage of usage for the drive. Note that this may not be present on some systems.
         *
         * @return the percentage usage of the drive.
         */
        public double getUsage() {
            return usage;
        }

        /**
         * Get the amount of space that is used for the drive. Note that this may not be present on some systems.
         *
         * @return the amount of space that it used
         */
        public long getUsed() {
            return used;
        }

        /**
         * Get the type of disk.
         *
         * @return the type of disk or 'Unknown' if it cant be determined
         *
         * @see org.hyperic.sigar.FileSystem#getTypeName()
         */
        public String getType() {
            return type;
        }

        /**
         * Get the disk device name.
         *
         * @return the disk device name or 'Unknown' if cant be determined
         *
         * @see org.hyperic.sigar.FileSystem#getDevName()
         */
        public String getDevName() {
            return devName;
        }

        /**
         * Get the disk name.
         *
         * @return the disk name
         *
         * @see org.hyperic.sigar.FileSystem#getDirName()
         */
        public String getName() {
            return name;
        }

        @Override public int compareTo(Disk o) {
            return name.compareTo( o.getName() );
        }
    }
}
