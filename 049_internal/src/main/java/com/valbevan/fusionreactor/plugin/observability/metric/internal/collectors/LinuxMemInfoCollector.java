/*
 * Turns the Linux /proc/meminfo file into OpenTelemetry gauges, read again at every metric
 * collection. registerOtlp checks once that the file exists and is readable, builds one observer
 * per known meminfo field, and registers a single batch callback. On each run the callback reads
 * the whole file, splits every line into name, number and optional unit, converts kB values to
 * bytes, and records the number on the observer whose field name matches. The caller owns the
 * returned AutoCloseable and closes it to stop collection. A missing or unreadable file gives a
 * no-op handle, and lines that don't parse are logged and skipped.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.osgi.service.log.LogService;

/**
 * Holds only static members and is never instantiated; all per-registration state lives in the
 * locals captured by the batch callback lambda.
 */
public class LinuxMemInfoCollector {

    /**
     * Splits on runs of whitespace so that column padding collapses: "MemTotal:       16318332 kB"
     * becomes ["MemTotal:", "16318332", "kB"]. A line that starts with whitespace would get an
     * empty first field, which matches no case in the switch and is silently ignored.
     */
    private static final Pattern SPLIT_PATTERN = Pattern.compile("\\s+");


    /**
     * The logger may be null, and every logging path checks for that. The meter is only used once
     * the file check passes. The result comes from Meter.batchCallback, and closing it removes the
     * callback so the file is no longer read. In the unavailable case, the result is a lambda that
     * does nothing.
     */
    public static AutoCloseable registerOtlp(LogService logger, Meter otelMeter) {
        // A fixed absolute path. On systems without procfs it does not exist, and the method takes
        // the early-return branch below.
        File memInfoFile = new File("/proc/meminfo");
        // The check runs only once, at registration. If the file later vanishes or becomes
        // unreadable, opening it inside the callback throws, and the catch at the end of the
        // callback logs the error.
        if (!memInfoFile.exists() || !memInfoFile.canRead()) {
            if (logger != null) {
                logger.log(LogService.LOG_WARNING, "no Linux MemInfo metric configured");
            }
            // Returning a no-op AutoCloseable instead of null lets callers close the result on
            // every platform without a null check.
            return () -> {
            };
        }

        // The Path is captured by the callback and reopened on every collection, so each reading
        // reflects the file's contents at that moment rather than at registration.
        Path readPath = memInfoFile.toPath();

        // Every observer built here must be recorded only from the batch callback and must also be
        // passed to batchCallback below, because OpenTelemetry batch callbacks accept recordings
        // only for the observers they were registered with. Adding a field needs three edits: a
        // builder here, a switch case, and an entry in the registration list. Unit "By" is the
        // UCUM code for bytes, and values in kB are scaled to bytes before recording.
        ObservableDoubleMeasurement active = otelMeter
                .gaugeBuilder("fr.system.memory.Active")
                .setDescription("Memory that has been used more recently and usually not reclaimed unless absolutely necessary.")
                .setUnit("By")
                .buildObserver();
        ObservableDoubleMeasurement activeAnon = otelMeter
                .gaugeBuilder("fr.system.memory.Active_anon")
                .setUnit("By")
                .buildObserver();
        ObservableDoubleMeasurement activeFile = otelMeter
                .gaugeBuilder("fr.system.memory.Active_file")
                .setUnit("By")
                .buildObserver();
        ObservableDoubleMeasurement anonHugePages = otelMeter
                .gaugeBuilder("fr.system.memory.AnonHugePages")
                .setDescription("Non-file backed huge pages mapped into user-space page tables.")
                .setUnit("By")
                .buildObserver();
        ObservableDoubleMeasurement anonPages = otelMeter
                .gaugeBuilder("fr.system.memory.AnonPages")
                .setDescription("Non-file backed pages mapped into user-space page tables.")
                .setUnit("By")
                .buildObserver();
        ObservableDoubleMeasurement bounce =
                otelMeter
                        .gaugeBuilder("fr.system.memory.Bounce")
                        .setDescription("Memory used for block device \"bounce buffers\".")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement buffers =
                otelMeter
                        .gaugeBuilder("fr.system.memory.Buffers")
                        .setDescription("Relatively temporary storage for raw disk blocks that shouldn't get tremendously large (20 MB or so).")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement cached =
                otelMeter
                        .gaugeBuilder("fr.system.memory.Cached")
                        .setDescription("In-memory cache for files read from the disk (the page cache). Doesn't include SwapCached.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement cmaFree = otelMeter
                .gaugeBuilder("fr.system.memory.CmaFree")
                .setDescription("Free CMA (Contiguous Memory Allocator) pages.")
                .setUnit("By")
                .buildObserver();
        ObservableDoubleMeasurement cmaTotal = otelMeter
                .gaugeBuilder("fr.system.memory.CmaTotal")
                .setDescription("Total CMA (Contiguous Memory Allocator) pages.")
                .setUnit("By")
                .buildObserver();
        ObservableDoubleMeasurement commitLimit = otelMeter
                .gaugeBuilder("fr.system.memory.CommitLimit")
                .setDescription("The total amount of memory currently available to be allocated on the system")
                .setUnit("By")
                .buildObserver();
        ObservableDoubleMeasurement committedAS = otelMeter
                .gaugeBuilder("fr.system.memory.Committed_AS")
                .setDescription("The amount of memory presently allocated on the system.")
                .setUnit("By")
                .buildObserver();
        ObservableDoubleMeasurement directMap1G =
                otelMeter.gaugeBuilder("fr.system.memory.DirectMap1G")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement directMap2M =
                otelMeter.gaugeBuilder("fr.system.memory.DirectMap2M")
                        .setDescription("Number of bytes of RAM linearly mapped by kernel in 2 MB pages.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement directMap4k =
                otelMeter.gaugeBuilder("fr.system.memory.DirectMap4k")
                        .setDescription("Number of bytes of RAM linearly mapped by kernel in 4 MB pages.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement dirty =
                otelMeter.gaugeBuilder("fr.system.memory.Dirty")
                        .setDescription("Memory which is waiting to get written back to the disk.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement hardwareCorrupted =
                otelMeter.gaugeBuilder("fr.system.memory.HardwareCorrupted")
                        .setUnit("By")
                        .buildObserver();
        // Hugepagesize is reported with a kB unit, so it passes through the kB-to-bytes branch
        // like the memory sizes. That is why it uses "By" while the HugePages_ counts below use
        // "1".
        ObservableDoubleMeasurement hugePageSize =
                otelMeter.gaugeBuilder("fr.system.memory.Hugepagesize")
                        .setDescription("The size of huge pages.")
                        .setUnit("By")
                        .buildObserver();
        // The HugePages_ lines carry no unit column, so they split into two fields and are
        // recorded as plain page counts. Unit "1" marks them as dimensionless.
        ObservableDoubleMeasurement hugePagesFree =
                otelMeter.gaugeBuilder("fr.system.memory.HugePages_Free")
                        .setDescription("The number of (free) huge pages in the pool that are not yet allocated.")
                        .setUnit("1")
                        .buildObserver();
        ObservableDoubleMeasurement hugePagesRsvd =
                otelMeter.gaugeBuilder("fr.system.memory.HugePages_Rsvd")
                        .setDescription("This is the number of (reserved) huge pages for which a commitment to allocate from the pool has been made, but no allocation has yet been made.")
                        .setUnit("1")
                        .buildObserver();
        ObservableDoubleMeasurement hugePagesSurp =
                otelMeter.gaugeBuilder("fr.system.memory.HugePages_Surp")
                        .setDescription("The number of (surplus) huge pages in the pool above the value in /proc/sys/vm/nr_hugepages.")
                        .setUnit("1")
                        .buildObserver();
        ObservableDoubleMeasurement hugePagesTotal =
                otelMeter.gaugeBuilder("fr.system.memory.HugePages_Total")
                        .setDescription("The size of the pool of huge pages.")
                        .setUnit("1")
                        .buildObserver();
        ObservableDoubleMeasurement inactive =
                otelMeter.gaugeBuilder("fr.system.memory.Inactive")
                        .setDescription("Memory which has been less recently used. It is more eligible to be reclaimed for other purposes.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement inactiveAnon =
                otelMeter.gaugeBuilder("fr.system.memory.Inactive_anon")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement inactiveFile =
                otelMeter.gaugeBuilder("fr.system.memory.Inactive_file")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement kernelStack =
                otelMeter.gaugeBuilder("fr.system.memory.KernelStack")
                        .setDescription("Amount of memory allocated to kernel stacks.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement kReclaimable =
                otelMeter.gaugeBuilder("fr.system.memory.KReclaimable")
                        .setDescription("Kernel allocations that the kernel will attempt to reclaim under memory pressure. Includes SReclaimable (below), and other direct allocations with a shrinker.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement mapped =
                otelMeter.gaugeBuilder("fr.system.memory.Mapped")
                        .setDescription("Files which have been mapped into memory (with mmap(2)), such as libraries.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement memAvailable =
                otelMeter.gaugeBuilder("fr.system.memory.MemAvailable")
                        .setDescription("An estimate of how much memory is available for starting new applications, without swapping.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement memFree =
                otelMeter.gaugeBuilder("fr.system.memory.MemFree")
                        .setDescription("The sum of LowFree+HighFree.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement memTotal =
                otelMeter.gaugeBuilder("fr.system.memory.MemTotal")
                        .setDescription("Total usable RAM (i.e., physical RAM minus a few reserved bits and the kernel binary code).")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement mLocked =
                otelMeter.gaugeBuilder("fr.system.memory.Mlocked")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement nfsUnstable =
                otelMeter.gaugeBuilder("fr.system.memory.NFS_Unstable")
                        .setDescription("NFS pages sent to the server, but not yet committed to stable storage.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement pageTables =
                otelMeter.gaugeBuilder("fr.system.memory.PageTables")
                        .setDescription("Amount of memory dedicated to the lowest level of page tables.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement perCpu =
                otelMeter.gaugeBuilder("fr.system.memory.Percpu")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement sReclaimable =
                otelMeter.gaugeBuilder("fr.system.memory.SReclaimable")
                        .setDescription("Part of Slab, that might be reclaimed, such as caches.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement sUnreclaim =
                otelMeter.gaugeBuilder("fr.system.memory.SUnreclaim")
                        .setDescription("Part of Slab, that cannot be reclaimed on memory pressure.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement shmem =
                otelMeter.gaugeBuilder("fr.system.memory.Shmem")
                        .setDescription("Amount of memory consumed in tmpfs(5) filesystems, System V, and POSIX shared memory, as well as shared anonymous mappings (MAP_SHARED|MAP_ANONYMOUS).")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement shmemHugePages =
                otelMeter.gaugeBuilder("fr.system.memory.ShmemHugePages")
                        .setDescription("Memory used by shared memory (shmem) and tmpfs(5) allocated with huge pages.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement shmemPmdMapped =
                otelMeter.gaugeBuilder("fr.system.memory.ShmemPmdMapped")
                        .setDescription("Shared memory mapped into user space with huge pages.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement slab =
                otelMeter.gaugeBuilder("fr.system.memory.Slab")
                        .setDescription("In-kernel data structures cache.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement swapCached =
                otelMeter.gaugeBuilder("fr.system.memory.SwapCached")
                        .setDescription("Memory that once was swapped out, is swapped back in but still also is in the swap file.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement swapFree =
                otelMeter.gaugeBuilder("fr.system.memory.SwapFree")
                        .setDescription("Amount of swap space that is currently unused.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement swapTotal =
                otelMeter.gaugeBuilder("fr.system.memory.SwapTotal")
                        .setDescription("Total amount of swap space available.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement unevictable =
                otelMeter.gaugeBuilder("fr.system.memory.Unevictable")
                        .setUnit("By").buildObserver();
        ObservableDoubleMeasurement vmallocChunk =
                otelMeter.gaugeBuilder("fr.system.memory.VmallocChunk")
                        .setDescription("Largest contiguous block of vmalloc area which is free. Since Linux 4.4, this field is no longer calculated and is hard coded as 0.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement vmallocTotal =
                otelMeter.gaugeBuilder("fr.system.memory.VmallocTotal")
                        .setDescription("Total size of vmalloc memory area.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement vmallocUsed =
                otelMeter.gaugeBuilder("fr.system.memory.VmallocUsed")
                        .setDescription("Amount of vmalloc area which is used. Since Linux 4.4, this field is no longer calculated, and is hard coded as 0.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement writeback =
                otelMeter.gaugeBuilder("fr.system.memory.Writeback")
                        .setDescription("Memory which is actively being written back to the disk.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement writebackTmp =
                otelMeter.gaugeBuilder("fr.system.memory.WritebackTmp")
                        .setDescription("Memory used by FUSE for temporary writeback buffers.")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement zswap =
                otelMeter.gaugeBuilder("fr.system.memory.Zswap")
                        .setUnit("By")
                        .buildObserver();
        ObservableDoubleMeasurement zswapped =
                otelMeter.gaugeBuilder("fr.system.memory.Zswapped")
                        .setUnit("By")
                        .buildObserver();

        // batchCallback takes the callback, one required observer, and then the remaining
        // observers as varargs. That is why active stands alone and all the others are in the
        // array. A gauge left out of this list would never report anything, even if the switch
        // records to it.
        return otelMeter.batchCallback(
                () -> {
                    // try-with-resources reopens the file on every collection and closes the
                    // reader on normal completion and when an exception propagates out of the
                    // loop.
                    try (BufferedReader reader = Files.newBufferedReader(readPath)) {
                        String line;
                        // The whole file is consumed in one pass. Each line is handled on its own,
                        // so the order of lines in the file does not matter.
                        while ((line = reader.readLine()) != null) {
                            // The split yields two fields for counts ("HugePages_Total:  0"),
                            // three for sized values ("MemFree:  123456 kB"), and one for an empty
                            // line, since splitting "" gives a single empty string.
                            String[] fields = SPLIT_PATTERN.split(line);
                            long value;
                            // Two fields means the value has no unit and is taken as is. This
                            // covers the HugePages_ counters, whose names are handled by the
                            // switch below.
                            if (fields.length == 2) {
                                // parseLong throws NumberFormatException on a non-integer value.
                                // Unlike the format checks, that exception is not handled per
                                // line. It escapes the loop to the outer catch, so any lines after
                                // the bad one are not recorded in that collection.
                                value = Long.parseLong(fields[1]);
                            } else if (fields.length == 3) {
                                // Only "kB" is accepted as a unit. Any other unit string is logged
                                // and the line skipped, rather than recorded at the wrong scale.
                                // For example, "MemTotal: 16318332 kB" passes this check and is
                                // recorded as 16318332 * 1024 = 16709971968 bytes. The
                                // multiplication is plain long arithmetic, so a kB value above
                                // Long.MAX_VALUE / 1024 would wrap around silently.
                                if (!"kB".equals(fields[2])) {
                                    // The full line is included so the log shows exactly which
                                    // entry was rejected. Processing continues with the next line.
                                    logError(logger, "unexpected meminfo unit: " + line);
                                    continue;
                                }
                                // kB values are converted to bytes
                                value = Long.parseLong(fields[1]) * 1024;
                            } else {
                                // Covers lines with one field, such as an empty line, and lines
                                // with four or more fields. Both are logged and skipped without
                                // stopping the read.
                                logError(logger, "unexpected meminfo format: " + line);
                                continue;
                            }
                            // Attributes are fetched separately for each parsed line and passed
                            // with its measurement. What they contain is decided entirely by
                            // CollectorUtils.
                            Attributes attributes = CollectorUtils.requiredAttributes();
                            // The keys keep the trailing colon exactly as split from the line, so
                            // a case label without its colon would never match. The long value is
                            // widened to double when passed to record, which loses precision only
                            // above 2^53.
                            switch (fields[0]) {
                                // Each case routes to exactly one observer and then breaks. A name
                                // that appears twice in the file would be recorded twice on the
                                // same observer, in file order.
                                case "MemTotal:":
                                    memTotal.record(value, attributes);
                                    break;
                                case "MemFree:":
                                    memFree.record(value, attributes);
                                    break;
                                case "MemAvailable:":
                                    memAvailable.record(value, attributes);
                                    break;
                                case "Buffers:":
                                    buffers.record(value, attributes);
                                    break;
                                case "Cached:":
                                    cached.record(value, attributes);
                                    break;
                                case "SwapCached:":
                                    swapCached.record(value, attributes);
                                    break;
                                case "Active:":
                                    active.record(value, attributes);
                                    break;
                                case "Inactive:":
                                    inactive.record(value, attributes);
                                    break;
                                case "Active(anon):":
                                    activeAnon.record(value, attributes);
                                    break;
                                case "Inactive(anon):":
                                    inactiveAnon.record(value, attributes);
                                    break;
                                case "Active(file):":
                                    activeFile.record(value, attributes);
                                    break;
                                case "Inactive(file):":
                                    inactiveFile.record(value, attributes);
                                    break;
                                case "Unevictable:":
                                    unevictable.record(value, attributes);
                                    break;
                                case "Mlocked:":
                                    mLocked.record(value, attributes);
                                    break;
                                case "SwapTotal:":
                                    swapTotal.record(value, attributes);
                                    break;
                                case "SwapFree:":
                                    swapFree.record(value, attributes);
                                    break;
                                case "Zswap:":
                                    zswap.record(value, attributes);
                                    break;
                                case "Zswapped:":
                                    zswapped.record(value, attributes);
                                    break;
                                case "Dirty:":
                                    dirty.record(value, attributes);
                                    break;
                                case "Writeback:":
                                    writeback.record(value, attributes);
                                    break;
                                case "AnonPages:":
                                    anonPages.record(value, attributes);
                                    break;
                                case "Mapped:":
                                    mapped.record(value, attributes);
                                    break;
                                case "Shmem:":
                                    shmem.record(value, attributes);
                                    break;
                                case "KReclaimable:":
                                    kReclaimable.record(value, attributes);
                                    break;
                                case "Slab:":
                                    slab.record(value, attributes);
                                    break;
                                case "SReclaimable:":
                                    sReclaimable.record(value, attributes);
                                    break;
                                case "SUnreclaim:":
                                    sUnreclaim.record(value, attributes);
                                    break;
                                case "KernelStack:":
                                    kernelStack.record(value, attributes);
                                    break;
                                case "PageTables:":
                                    pageTables.record(value, attributes);
                                    break;
                                case "NFS_Unstable:":
                                    nfsUnstable.record(value, attributes);
                                    break;
                                case "Bounce:":
                                    bounce.record(value, attributes);
                                    break;
                                case "WritebackTmp:":
                                    writebackTmp.record(value, attributes);
                                    break;
                                case "CommitLimit:":
                                    commitLimit.record(value, attributes);
                                    break;
                                case "Committed_AS:":
                                    committedAS.record(value, attributes);
                                    break;
                                case "VmallocTotal:":
                                    vmallocTotal.record(value, attributes);
                                    break;
                                case "VmallocUsed:":
                                    vmallocUsed.record(value, attributes);
                                    break;
                                case "VmallocChunk:":
                                    vmallocChunk.record(value, attributes);
                                    break;
                                case "Percpu:":
                                    perCpu.record(value, attributes);
                                    break;
                                case "HardwareCorrupted:":
                                    hardwareCorrupted.record(value, attributes);
                                    break;
                                case "AnonHugePages:":
                                    anonHugePages.record(value, attributes);
                                    break;
                                case "ShmemHugePages:":
                                    shmemHugePages.record(value, attributes);
                                    break;
                                case "ShmemPmdMapped:":
                                    shmemPmdMapped.record(value, attributes);
                                    break;
                                case "CmaTotal:":
                                    cmaTotal.record(value, attributes);
                                    break;
                                case "CmaFree:":
                                    cmaFree.record(value, attributes);
                                    break;
                                // The HugePages_ cases receive unscaled counts from the two-field
                                // branch, not bytes.
                                case "HugePages_Total:":
                                    hugePagesTotal.record(value, attributes);
                                    break;
                                case "HugePages_Free:":
                                    hugePagesFree.record(value, attributes);
                                    break;
                                case "HugePages_Rsvd:":
                                    hugePagesRsvd.record(value, attributes);
                                    break;
                                case "HugePages_Surp:":
                                    hugePagesSurp.record(value, attributes);
                                    break;
                                // This field's value was already multiplied by 1024 in the
                                // three-field branch, so it arrives in bytes.
                                case "Hugepagesize:":
                                    hugePageSize.record(value, attributes);
                                    break;
                                // The three DirectMap cases each record the byte total reported
                                // for that mapping size. The size is part of the field name, not a
                                // scale applied here.
                                case "DirectMap4k:":
                                    directMap4k.record(value, attributes);
                                    break;
                                case "DirectMap2M:":
                                    directMap2M.record(value, attributes);
                                    break;
                                case "DirectMap1G:":
                                    directMap1G.record(value, attributes);
                                    break;
                                // Field names without a gauge are ignored without logging, so
                                // unfamiliar entries in the file cause no errors or noise.
                                default:
                                    break;
                            }
                        }
                    } catch (Throwable e) {
                        // When no logger was supplied, the failure is swallowed with no trace. The
                        // next collection tries the whole read again from the start.
                        if (logger != null) {
                            logger.log(LogService.LOG_ERROR, "failed to collect LinuxMemInfoCollector", e);
                        }
                    }
                },
                active,
                new ObservableMeasurement[]{
                        activeAnon,
                        activeFile,
                        anonHugePages,
                        anonPages,
                        bounce,
                        buffers,
                        cached,
                        cmaFree,
                        cmaTotal,
                        commitLimit,
                        committedAS,
                        directMap1G,
                        directMap2M,
                        directMap4k,
                        dirty,
                        hardwareCorrupted,
                        hugePageSize,
                        hugePagesFree,
                        hugePagesRsvd,
                        hugePagesSurp,
                        hugePagesTotal,
                        inactive,
                        inactiveAnon,
                        inactiveFile,
                        kernelStack,
                        kReclaimable,
                        mapped,
                        memAvailable,
                        memFree,
                        memTotal,
                        mLocked,
                        nfsUnstable,
                        pageTables,
                        perCpu,
                        sReclaimable,
                        sUnreclaim,
                        shmem,
                        shmemHugePages,
                        shmemPmdMapped,
                        slab,
                        swapCached,
                        swapFree,
                        swapTotal,
                        unevictable,
                        vmallocChunk,
                        vmallocTotal,
                        vmallocUsed,
                        writeback,
                        writebackTmp,
                        zswap,
                        zswapped
                }
        );
    }

    /**
     * Centralises the null check on the optional logger so that the per-line rejections in the
     * callback stay one line each. It always logs at error level.
     */
    private static void logError(LogService logger, String message) {
        if (logger == null) {
            return;
        }
        // The message is passed without an exception, because the per-line rejections it serves
        // have no Throwable to attach, unlike the catch in the callback.
        logger.log(LogService.LOG_ERROR, message);
    }
}
