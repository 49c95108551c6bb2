/*
 * Turns monitoring series paths into Prometheus metric names and labels, and cleans label names
 * and PromQL match values. convertFRSeriesToNicePrometheusSeries runs a chain of prefix and suffix
 * checks. It writes any labels it derives into the caller's map and returns the first name that
 * matches. Whatever no branch claims goes to makeSeriesName for generic character cleaning.
 * Several branches read fixed offsets past the 28-character FR_PREFIX_LENGTH, and
 * getSeriesIdSegment picks path segments by position. All members are static and hold no state
 * between calls, so labels live only in the map the caller passes in.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.shipper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PromUtils {

    /**
     * Shared by the four request-type branches under frec/realtime, which tell their series apart
     * only through the type and status labels.
     */
    private static final String CF_REQUESTS_THROUGHPUT_METRIC_NAME = "fr_cf_requests_throughput";

    /**
     * Works out to 28; branches below add the length of their own sub-prefix to it to index
     * straight into the full series string.
     */
    private static final int FR_PREFIX_LENGTH = "/com/valbevan/fusionreactor/".length();

    /**
     * Make a prometheus series name from a string
     *
     * @param name the name to make the series from
     * @return the converted series name
     */
    public static String makeSeriesName(String name) {
        if (name == null) return null;
        if (name.length() == 0) return name;

        // The index-based substrings below assume series starts with "/com/valbevan/fusionreactor/",
        // so absolute offsets equal FR_PREFIX_LENGTH plus the offset inside frId; e.g.
        // FR_PREFIX_LENGTH + 22 for "apm/cpu/thread/status/".
        String str = name;
        int end = name.length();
        // Only names beginning with /app lose a trailing /total, so "/app/WebRequest/total" cleans
        // to "app_WebRequest", the same name the WebRequest branch returns.
        if (name.startsWith("/app") && name.endsWith("/total")) {
            str = name.substring(0, end - 6);
        }

        StringBuilder out = new StringBuilder();
        for (char chr : str.toCharArray()) {
            // Leading digits and underscores are dropped until the first kept character, so the
            // result begins with a letter or ':'; e.g. "9_x" becomes "x".
            if (out.length() == 0 && (Character.isDigit(chr) || chr == '_')) {
                continue;
            }
            if ((Character.isLetterOrDigit(chr) || chr == '_' || chr == ':')) {
                out.append(chr);
            } else {
                // Each other character becomes one '_' once output has started, so "a//b" yields
                // "a__b", while a name made only of such characters comes back empty.
                if (out.length() != 0) {
                    out.append('_');
                }
            }
        }
        return out.toString();
    }

    /**
     * Convert from a FR series name into a Prometheus series name
     *
     * @param series the FR series name to convert
     * @param tags   the container for any labels created by this series
     * @return the nice series name
     */
    public static String convertFRSeriesToNicePrometheusSeries(String series, Map<String, String> tags) {
        // The suffix is split off, the base is converted (possibly adding labels) and the suffix
        // is put back; e.g. "/txn/x_cnt" converts "/txn/x" to "app_txn_x" and returns
        // "app_txn_x_cnt".
        if (series.endsWith("_cnt")) {
            String parsed = convertFRSeriesToNicePrometheusSeries(series.substring(0, series.length() - 4), tags);
            return parsed + "_cnt";
        }

        if (series.endsWith("_sum")) {
            String parsed = convertFRSeriesToNicePrometheusSeries(series.substring(0, series.length() - 4), tags);
            return parsed + "_sum";
        }

        if (series.equals("client_errors")) {
            return "app_client_error_count";
        }
        if (series.equals("server_errors")) {
            return "app_server_error_count";
        }
        // The final path segment becomes the status label, e.g. "/app/WebRequest/200" gives status
        // "200" and name "app_WebRequest".
        if (series.startsWith("/app/WebRequest/")) {
            tags.put("status", series.substring(series.lastIndexOf('/') + 1));
            return "app_WebRequest";
        }
        // Re-enters with "/app" prepended, so transaction series go through the /app handling and
        // its generic cleaning.
        if (series.startsWith("/txn/")) {
            return convertFRSeriesToNicePrometheusSeries("/app" + series, tags);
        }
        if (series.startsWith("/transit/txntracker/")) {
            // "/transit/txntracker/" is 20 characters, so the flavor runs from offset 20 to the
            // next '/'; e.g. "/transit/txntracker/web/a.b" gives flavor "web" and "txn_a_b". With
            // no '/' after the flavor, indexOf returns -1 and substring throws.
            int idx = series.indexOf('/', 20);
            String flavor = series.substring(20, idx);
            tags.put("flavor", flavor);

            String ending = series.substring(idx + 1);
            return "txn_" + makeSeriesName(ending);
        }
        if (series.startsWith("/com/valbevan/fusionreactor/")) {
            // frId is series without the "/com/valbevan/fusionreactor/" prefix, so the
            // frId checks below match on the part after it.
            String frId = series.substring(FR_PREFIX_LENGTH);
            if (frId.endsWith("apm/cpu/all/instance")) return "process_cpu_usage";
            if (frId.endsWith("apm/cpu/all/total")) return "system_cpu_usage";
            if (frId.startsWith("apm/cpu/") && frId.endsWith("seconds/total")) {

                // Takes the third path segment of frId, e.g. "apm/cpu/user/seconds/total" yields
                // mode "user"; "wait" is relabelled "iowait".
                String mode = getSeriesIdSegment(frId, 2);

                tags.put("mode",
                        mode.equals("wait")
                                ? "iowait"
                                : mode
                );

                return applyFrPrefix("system_cpu_seconds_total");
            }
            if (frId.endsWith("apm/cpu/thread/activity")) return "jvm_threads_current";
            if (frId.startsWith("apm/cpu/thread/status/")) {
                String state = series.substring(FR_PREFIX_LENGTH + 22);
                // The remainder after the status prefix is lowercased, so ".../status/BLOCKED"
                // gives state "blocked".
                tags.put("state", state.toLowerCase());
                return "jvm_threads_state";
            }
            if (frId.startsWith("apm/memory/pool/")) {
                // "apm/memory/pool/" is 16 long; the pool name runs up to the next '/'.
                int idx = series.indexOf('/', FR_PREFIX_LENGTH + 16);
                String name = series.substring(FR_PREFIX_LENGTH + 16, idx);
                tags.put("pool", name);
                // A pool series matching none of the three endings keeps its pool label and falls
                // through to the apm/memory/ block below, where area becomes "pool/<name>".
                if (series.endsWith("used")) {
                    return "jvm_memory_pool_bytes_used";
                }
                if (series.endsWith("allocated")) {
                    return "jvm_memory_pool_bytes_committed";
                }
                if (series.endsWith("max")) {
                    return "jvm_memory_pool_bytes_max";
                }
            }

            // GC
            if (frId.startsWith("apm/memory/gc/")) {
                // Freed series return before any gc label is set; other GC series with an
                // unmatched ending keep the gc label and fall through like the pool case.
                if (series.endsWith("freed")) {
                    return "jvm_gc_freed";
                }
                // "apm/memory/gc/" is 14 long.
                int idx = series.indexOf('/', FR_PREFIX_LENGTH + 14);
                String name = series.substring(FR_PREFIX_LENGTH + 14, idx);
                tags.put("gc", name);
                if (series.endsWith("time")) {
                    return "jvm_gc_collection_seconds";
                }
                if (series.endsWith("activity")) {
                    return "jvm_gc_collection_calls";
                }
            }

            // mem
            if (frId.startsWith("apm/memory/system")) {
                // Checked before the general apm/memory/ block so these system figures get the fr_
                // prefix instead of an area label.
                if (frId.endsWith("usedbytes")) {
                    return applyFrPrefix("system_memory_used_bytes");
                }
                if (frId.endsWith("cachedbytes")) {
                    return applyFrPrefix("system_memory_cached_bytes");
                }
            }
            if (frId.startsWith("apm/memory/")) {

                int idx = series.lastIndexOf('/');
                // "apm/memory/" is 11 long; the area is everything between there and the
                // last '/', and unmatched ops fall through to the later checks.
                String area = series.substring(FR_PREFIX_LENGTH + 11, idx);
                String op = series.substring(idx + 1);
                tags.put("area", area);
                // E.g. "apm/memory/heap/used" gives area "heap" and jvm_memory_bytes_used; the
                // area label stays in the map even when op matches no case.
                switch (op) {
                    case "used":
                        return "jvm_memory_bytes_used";
                    case "usedpercent":
                        return "jvm_memory_bytes_used_percentage";
                    case "allocatedpercent":
                        return "jvm_memory_bytes_committed_percentage";
                    case "allocated":
                        return "jvm_memory_bytes_committed";
                    case "max":
                        return "jvm_memory_bytes_max";
                }
            }

            // Buffer
            if (frId.startsWith("buffer/pool/")) {
                // "buffer/pool/" is 12 long.
                int idx = series.indexOf('/', FR_PREFIX_LENGTH + 12);
                String name = series.substring(FR_PREFIX_LENGTH + 12, idx);
                // The buffer pool name is lowercased, unlike the memory pool name, and an
                // unmatched ending falls through with the label already set.
                tags.put("pool", name.toLowerCase());
                if (series.endsWith("used")) {
                    return "jvm_buffer_pool_used_bytes";
                }
                if (series.endsWith("capacity")) {
                    return "jvm_buffer_pool_capacity_bytes";
                }
                if (series.endsWith("size")) {
                    return "jvm_buffer_pool_used_buffers";
                }
            }

            // Sessions
            if (frId.startsWith("sessions/")) {
                // "sessions/" is 9 long.
                int idx = series.indexOf('/', FR_PREFIX_LENGTH + 9);
                String name = series.substring(FR_PREFIX_LENGTH + 9, idx);
                // Only the segment after "sessions/" is used, e.g. "sessions/active/x" gives
                // "sessions_active_total"; with no further '/', indexOf returns -1 and substring
                // throws.
                return "sessions_" + name + "_total";
            }

            // Misc
            if (frId.endsWith("jit/time")) {
                return "jvm_jit_time";
            }
            if (frId.endsWith("class/loaded")) {
                return "jvm_classes_loaded";
            }
            if (frId.endsWith("class/unloaded")) {
                return "jvm_classes_unloaded";
            }
            if (frId.endsWith("classes")) {
                return "jvm_classes_loaded_total";
            }
            if (frId.startsWith("uem/all/")) {
                int idx = series.lastIndexOf('/');
                // The last path segment becomes the type label.
                tags.put("type", series.substring(idx + 1));
                return "uem";
            }

            if (frId.startsWith("network")) {
                if (frId.contains("trans/")) {
                    // Index -2 selects the second-to-last segment, e.g. "network/trans/eth0/total"
                    // gives device "eth0".
                    tags.put("device", getSeriesIdSegment(frId, -2));
                    return applyFrPrefix("network_transmitted_bytes_total");
                }
                if (frId.contains("received/")) {
                    tags.put("device", getSeriesIdSegment(frId, -2));
                    return applyFrPrefix("network_received_bytes_total");
                }
            }

            if (frId.startsWith("disk/io")) {
                // The read/write/avail/used/size offsets below are taken relative to this prefix
                // on the full series.
                int prefixLength = "/com/valbevan/fusionreactor/disk/io/".length();
                if (frId.contains("read/")) {
                    // A path ending in "/total" but not "read/total" carries a device between
                    // "read/" and the final segment.
                    if (frId.endsWith("/total") && !frId.endsWith("read/total")) {
                        tags.put("device", series.substring(prefixLength + "read/".length(), series.lastIndexOf('/')));
                    } else {
                        // Everything after "disk/io/read/" is kept, so "disk/io/read/sda" gives
                        // device "sda"; these offsets assume the keyword comes right after
                        // "disk/io/".
                        tags.put("device", series.substring(prefixLength + "read/".length()));
                    }
                    return applyFrPrefix("filesystem_read_bytes_total");
                }
                if (frId.contains("write/")) {
                    if (frId.endsWith("/total") && !frId.endsWith("write/total")) {
                        tags.put("device", series.substring(prefixLength + "write/".length(), series.lastIndexOf('/')));
                    } else {
                        tags.put("device", series.substring(prefixLength + "write/".length()));
                    }
                    return applyFrPrefix("filesystem_written_bytes_total");
                }
                // Avail, used and size take the whole rest of the series as the device, with no
                // /total handling.
                if (frId.contains("avail/")) {
                    tags.put("device", series.substring(prefixLength + "avail/".length()));
                    return applyFrPrefix("filesystem_avail_bytes");
                }
                if (frId.contains("used/")) {
                    tags.put("device", series.substring(prefixLength + "used/".length()));
                    return applyFrPrefix("filesystem_used_bytes");
                }
                if (frId.contains("size/")) {
                    tags.put("device", series.substring(prefixLength + "size/".length()));
                    return applyFrPrefix("filesystem_size_bytes");
                }
            }

            // CF load
            if (frId.startsWith("frec/realtime")) {
                String metricSuffix = frId.substring(frId.lastIndexOf('/') + 1);
                // What follows the type prefix becomes the lowercased status, e.g. "CFCREQACTIVE"
                // gives type "cfc" and status "active".
                if (metricSuffix.startsWith("WEBSERVICEREQ")) {
                    tags.put("status", metricSuffix.substring("WEBSERVICEREQ".length()).toLowerCase());
                    tags.put("type", "web service");
                    return CF_REQUESTS_THROUGHPUT_METRIC_NAME;
                }
                if (metricSuffix.startsWith("TEMPLATEREQ")) {
                    tags.put("status", metricSuffix.substring("TEMPLATEREQ".length()).toLowerCase());
                    tags.put("type", "template");
                    return CF_REQUESTS_THROUGHPUT_METRIC_NAME;
                }
                if (metricSuffix.startsWith("FLASHREMOTINGREQ")) {
                    tags.put("status", metricSuffix.substring("FLASHREMOTINGREQ".length()).toLowerCase());
                    tags.put("type", "flash");
                    return CF_REQUESTS_THROUGHPUT_METRIC_NAME;
                }
                if (metricSuffix.startsWith("CFCREQ")) {
                    tags.put("status", metricSuffix.substring("CFCREQ".length()).toLowerCase());
                    tags.put("type", "cfc");
                    return CF_REQUESTS_THROUGHPUT_METRIC_NAME;
                }
                // THROTTLEQUEUESIZE is excluded so it reaches its own case in the switch below;
                // any other name ending in SIZE returns the scopes metric, with a scope label only
                // for the five listed names.
                if (metricSuffix.endsWith("SIZE") && !metricSuffix.equals("THROTTLEQUEUESIZE")) {
                    switch (metricSuffix) {
                        case "TEMPLATECACHESIZE":
                            tags.put("scope", "template_cache");
                            break;
                        case "APPLICATIONSCOPESSIZE":
                            tags.put("scope", "application_scope");
                            break;
                        case "QUERYCACHESIZE":
                            tags.put("scope", "query_cache");
                            break;
                        case "SESSIONSCOPESSIZE":
                            tags.put("scope", "session_scope");
                            break;
                        case "SERVERSCOPESIZE":
                            tags.put("scope", "server_scope");
                            break;
                    }

                    return "fr_cf_system_scopes_size_kilobytes";
                }

                if (metricSuffix.startsWith("CFTHREAD")) {
                    // The lowercased remainder after "CFTHREAD" becomes the status label.
                    tags.put("status", metricSuffix.substring("CFTHREAD".length()).toLowerCase());
                    return "fr_cf_system_cf_thread_throughput";
                }

                // Names matching no case leave the frec block and end in the generic cleaning at
                // the bottom.
                switch (metricSuffix) {
                    case "CACHEDQUERYCOUNT":
                        return "fr_cf_system_cached_queries";
                    case "TEMPLATECACHECOUNT":
                        return "fr_cf_system_cached_templates";
                    case "TEMPLATECACHEHITRATIO":
                        return "fr_cf_system_template_cache_hit_ratio";
                    case "TOTALTHROTTLEMEMORYUSED":
                        return "fr_cf_system_throttled_memory";
                    case "THROTTLEQUEUESIZE":
                        return "fr_cf_system_throttled_queue_size";
                    case "CONCURRENTUSERCOUNT":
                        return "fr_cf_system_concurrent_users";
                }
            }
        }

        // Anything not matched above, including unmatched /com/valbevan/fusionreactor/ series,
        // falls back to generic name cleaning.
        return makeSeriesName(series);
    }

    private static String applyFrPrefix(String series) {
        // Names already starting with fr_ pass unchanged, so applying it twice adds the prefix
        // once.
        return series.startsWith("fr_") ? series : "fr_" + series;
    }

    /**
     * Should this series have the _cnt and the _sum series added for it
     *
     * @param series the series name to check
     * @return true if need to add cnt/sum series
     */
    public static boolean addCountSumForSeries(String series) {
        // False for any series under the common prefix and for up, app_up and fr_cf_hitcounts;
        // every other name, including /app and /txn paths, gets count and sum series.
        return !series.startsWith("/com/valbevan/fusionreactor/") && !series.equals("up") && !series.equals("app_up") && !series.equals("fr_cf_hitcounts");
    }

    /**
     * When creating match queries for promql we need to escape the string.<br>
     * This will escape any chars that should be escaped within the string
     *
     * @param value the value to escape
     * @return the escaped value
     */
    public static String escapeLiteralOrValue(String value) {
        // Only these five characters are escaped, and the set is rebuilt on every call.
        Set<Character> escape = new HashSet<>(Arrays.asList('(', ')', '?', '+', '*'));
        StringBuilder str = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (escape.contains(c)) {
                // The literal writes two backslash characters, so "a(b" becomes "a\\(b"; the
                // quoted PromQL string reduces them to one before the regex sees "\(".
                str.append("\\\\");
            }
            str.append(c);
        }
        return str.toString();
    }

    private static String getSeriesIdSegment(String seriesId, int idx) {
        // A leading '/' is dropped so index 0 is the first real segment; an empty seriesId makes
        // charAt throw.
        seriesId = seriesId.charAt(0) == '/' ? seriesId.substring(1) : seriesId;

        String[] split = seriesId.split("/");

        // Adding the length lets a negative idx count from the end: for "a/b/c", -2 gives
        // (3-2)%3=1, "b", and 2 gives 5%3=2, "c". String.split drops trailing empty strings, so a
        // trailing '/' adds no segment.
        return split[(split.length + idx) % split.length];
    }

    /**
     * Replaces all the characters that not in name labels to underscore.
     * Any character which is not in name labels needs to be replaced in order prevent from prometheus from returning an error
     * Digits are allowed after the first character.
     */
    public static String sanitiseLabelName(String labelName) {
        // Null and empty input come back unchanged.
        if (labelName == null || labelName.isEmpty()) {
            return labelName;
        }
        StringBuilder sb = new StringBuilder(labelName.length());
        for (char c : labelName.toCharArray()) {
            // Until something is kept, any character that is not an ASCII letter or '_' is
            // dropped, so "9a" becomes "a" and "99" becomes empty.
            if (sb.length() == 0) {
                // first letter can be letter or underscore
                if (characterIsNotEnglishLetter(c) && c != '_') {
                    continue;
                }
            } else if (sb.length() == 1 && sb.charAt(0) == '_') {
                // don't allow two underscore at start
                if (c == '_' || characterIsNotEnglishLetter(c) && characterIsNotDigit(c)) {
                    // After a single leading '_', further underscores and other non-alphanumerics
                    // are skipped until a letter or digit arrives, since Prometheus reserves label
                    // names starting with "__"; e.g. "9__a-b" becomes "_a_b".
                    continue;
                }
            } else {
                // From here on, any character outside A-Z, a-z, 0-9 and '_' is replaced by '_'
                // rather than dropped, keeping one output character per input character.
                if (characterIsNotEnglishLetter(c) && c != '_' && characterIsNotDigit(c)) {
                    c = '_';
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }


    /**
     * ASCII ranges only, so accented letters count as non-letters here, unlike
     * Character.isLetterOrDigit in makeSeriesName.
     */
    private static boolean characterIsNotEnglishLetter(char c) {
        // letters  A-Z  a-z
        return (c < 'a' || c > 'z') && (c < 'A' || c > 'Z');
    }

    /**
     * Accepts only ASCII '0' to '9', not other Unicode digits.
     */
    private static boolean characterIsNotDigit(char c) {
        return c < '0' || c > '9';
    }
}
