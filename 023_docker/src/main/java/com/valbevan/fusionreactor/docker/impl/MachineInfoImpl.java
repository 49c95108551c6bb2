/*
 * Detects whether the JVM runs in a container on Linux and gathers host and container identity
 * data, mostly by reading single files under /proc, /sys and the filesystem root. activate runs
 * detectContainer once and stores the result in detectedContainer, which isInDocker and the
 * cgroup-line parser read afterward. Each file read goes through readFile, whose IResponse is
 * turned into a string or null by checkResponse or a similar exit-code check. toJson and
 * toPrometheus gather the getters into ordered maps, passing identifiers through enc first, and
 * every call re-reads the files instead of caching them.
 */
package com.valbevan.fusionreactor.docker.impl;

import com.valbevan.fusionreactor.docker.IMachineInfo;
import com.valbevan.fusionreactor.toolkit.OSUtils;
import com.valbevan.fusionreactor.toolkit.StreamUtils;
import com.valbevan.fusionreactor.toolkit.encrypt.DesEncrypter;
import com.valbevan.fusionreactor.toolkit.win.WindowsRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;

@Component(
        immediate = true,
        policy = ConfigurationPolicy.IGNORE
)
@Service(IMachineInfo.class)
public class MachineInfoImpl implements IMachineInfo {

    /**
     * Boolean.getBoolean is true only when the system property is set to "true", ignoring case;
     * any other value or no property leaves it false.
     */
    private static final boolean FORCE_DOCKER_TRUE = Boolean.getBoolean("fr.force.docker.type.true");

    /**
     * The greedy prefix backtracks so the group captures the last 64 hex characters of a line
     * containing "kubepods", with an optional ".scope" suffix after them.
     */
    private static final Pattern KUBERNETES_CONTAINER_ID_MATCHER =
            Pattern.compile("^.*kubepods.*([0-9a-f]{64})(?:\\.scope)?$");

    /**
     * Stays null until activate runs, so before activation isInDocker is false and
     * getFullContainerID uses the docker/ecs branch even inside Kubernetes.
     */
    protected ContainerType detectedContainer;

    /**
     * Created lazily by enc on its first call and reused by every later call.
     */
    private DesEncrypter cryptor;

    @Activate
    protected void activate(ComponentContext component) {
        // Detection runs once here; later changes to the environment variables or marker files do
        // not change detectedContainer.
        detectedContainer = detectContainer();
    }

    protected ContainerType detectContainer() {
        // only linux currently supported
        if (!OSUtils.isLinux()) {
            return null;
        }

        // first detect if in K8
        if (isKubernetes()) {
            return ContainerType.KUBERNETES;
        }

        // if any of these tests pass then we are in container
        if (FORCE_DOCKER_TRUE || isOnFarGate() || dockerEnvExists() || containerEnvExists()) {
            return ContainerType.DEFAULT;
        }

        return null;
    }

    @Override
    public boolean isInDocker() {
        return detectedContainer != null;
    }

    @Override
    public boolean isOnFarGate() {
        // Requires an exact, case-sensitive match; an unset variable yields false.
        return Optional.ofNullable(System.getenv("AWS_EXECUTION_ENV"))
                .map(s -> s.equals("AWS_ECS_FARGATE"))
                .orElse(false);
    }

    @Override
    public boolean isKubernetes() {
        // Only presence counts, so even an empty value for the variable reports Kubernetes.
        return Optional.ofNullable(System.getenv("KUBERNETES_SERVICE_HOST"))
                .isPresent();
    }

    @Override
    public boolean dockerEnvExists() {
        File file = new File("/.dockerenv");
        return file.exists();
    }

    @Override
    public boolean containerEnvExists() {
        File file = new File("/run/.containerenv");
        return file.exists();
    }

    @Override
    public String getSessionID() {
        // A missing or unreadable file gives exit code -1, which checkResponse turns into null.
        IResponse response = readFile("/proc/self/sessionid");
        return checkResponse(response);
    }

    @Override
    public String getProductUUID() {
        if (OSUtils.isWindows()) {
            try {
                String productUUID = WindowsRegistry.readKeyFromReg(
                        "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                        "MachineGuid");
                if (productUUID == null) return null;
                // Expects reg-query style output such as "MachineGuid    REG_SZ    value" and
                // returns the trimmed text after the type marker, here "value"; a marker at index
                // 0 or absent yields null.
                int idx = productUUID.indexOf("REG_SZ");
                if (idx <= 0) return null;
                String end = productUUID.substring(idx + "REG_SZ".length());
                return end.trim();
            } catch (InterruptedException e) {
                return null;
            }
        }
        // On Linux the value goes through checkResponse, so any dots in the file content are
        // removed.
        IResponse response = readFile("/sys/class/dmi/id/product_uuid");
        return checkResponse(response);
    }

    @Override
    public List<String> getCGroups() {
        IResponse response = readFile("/proc/self/cgroup");
        if (response.getExitCode() != 0) {
            return null;
        }
        List<String> res = response.out();

        // readFile returns the whole file as one string, so this splits it into one entry per
        // cgroup line.
        return res != null && !res.isEmpty() ? Arrays.asList(res.get(0).split("\n")) : res;
    }

    @Override
    public List<String> getFSData() {
        IResponse response = readFile("/proc/1/mounts");
        if (response.getExitCode() != 0) {
            return null;
        }
        // Like getCGroups, splits the single content string into lines.
        return Arrays.asList(response.out().get(0).split("\n"));
    }

    private String getCIDFromHostname() {
        String hostname = System.getenv("HOSTNAME");
        // Accepts only 12 characters made of hex pairs, for example "0a1b2c3d4e5f"; anything else
        // yields null.
        if (hostname != null && hostname.length() == 12 && hostname.matches("^([0-9A-Fa-f]{2})+$")) {
            return hostname;
        }
        return null;
    }

    @Override
    public String getMotherboardInfo() {
        // All three DMI reads must succeed; any failure returns null rather than a partial value.
        IResponse boardNameResponse = readFile("/sys/devices/virtual/dmi/id/board_name");
        if (boardNameResponse.getExitCode() != 0) {
            return null;
        }
        IResponse boardVersionResponse = readFile("/sys/devices/virtual/dmi/id/board_version");
        if (boardVersionResponse.getExitCode() != 0) {
            return null;
        }
        IResponse boardVendorResponse = readFile("/sys/devices/virtual/dmi/id/board_vendor");
        if (boardVendorResponse.getExitCode() != 0) {
            return null;
        }
        String boardName = boardNameResponse.out().get(0);
        String boardVersion = boardVersionResponse.out().get(0);
        String boardVendor = boardVendorResponse.out().get(0);

        // Concatenates name, version and vendor and strips spaces, so "X A", "1.0" and "V" become
        // "XA1.0V".
        return (boardName + boardVersion + boardVendor).replace(" ", "");
    }

    @Override
    public String getContainerID() {
        String fullContainerID = getFullContainerID(getCGroups());

        // Keeps the first 12 characters of the full id; shorter or missing ids fall back to the
        // HOSTNAME check.
        if (fullContainerID != null && fullContainerID.length() >= 12) {
            return fullContainerID.substring(0, Math.min(fullContainerID.length(), 12));
        }
        // see if we can fix to get containerId if null
        return getCIDFromHostname();
    }

    @Override
    public String getFullContainerID(List<String> input) {
        if (input == null || input.isEmpty()) {
            return null;
        }

        // Returns the id from the first matching line, so line order in the cgroup file decides
        // which container id wins.
        for (String s : input) {
            if (s.endsWith("/")) {
                // Drops one trailing slash so the regex's end anchor and the lastIndexOf split
                // both see the final path segment.
                s = s.substring(0, s.length() - 1);
            }
            if (detectedContainer == ContainerType.KUBERNETES) {
                // the last portion of the path for kubernetes is the container ID - use a regex to pull it out.
                Matcher m = KUBERNETES_CONTAINER_ID_MATCHER.matcher(s);
                if (m.find()) {
                    return m.group(1);
                }
            } else if (s.contains("docker") || s.contains("ecs")) {
                // For a line such as "12:cpu:/docker/abc123", the text after the last slash,
                // "abc123", is the id.
                int beginIndex = s.lastIndexOf("/");
                if (beginIndex != -1) {
                    return s.substring(beginIndex + 1);
                }
            }
        }
        return null;
    }

    @Override
    public String getKernel() {
        IResponse response = readFile("/proc/sys/kernel/osrelease");
        // Unlike checkResponse, this path keeps the dots, so a release such as "5.15.0" stays
        // unchanged.
        return getKernelData(response);
    }

    public String getKernelData(IResponse response) {
        if (response.getExitCode() != 0) {
            return null;
        }
        if (response.out().size() > 0) return response.out().get(0);
        else return null;
    }

    private String resultFormatter(String input) {
        if (input.equals("") || input.equals("Permission denied.")) {
            return null;
        } else {
            // Removes every dot, so "5.15.0" would become "5150".
            return input.replace(".", "");
        }
    }

    @Override
    public String getBootID() {
        IResponse response = readFile("/proc/sys/kernel/random/boot_id");
        return checkResponse(response);
    }

    public String checkResponse(IResponse response) {
        if (response.getExitCode() != 0) {
            return null;
        }
        List<String> responseList = response.out();
        // Only reached for an IResponse reporting success with no output lines; the error text is
        // then returned in place of a value.
        if (responseList.isEmpty()) {
            if (response.err().contains("cat")) return "error";
            else return response.err();
        }
        String result = responseList.get(0);
        return resultFormatter(result);
    }

    public IResponse readFile(String path) {
        File file = new File(path);
        FileInputStream fileInputStream = null;
        String content = null;
        try {
            fileInputStream = new FileInputStream(file);
            content = StreamUtils.streamToString(fileInputStream);
        } catch (Exception e) {
            return new IResponse() {
                @Override
                public int getExitCode() {
                    return -1;
                }

                @Override
                public String err() {
                    return e.getMessage();
                }

                @Override
                public java.util.List<String> out() {
                    return Collections.emptyList();
                }
            };
        }
        final String finalContent = content;
        return new IResponse() {
            @Override
            public int getExitCode() {
                return 0;
            }

            @Override
            public String err() {
                return null;
            }

            @Override
            public java.util.List<String> out() {
                // The whole file content is one list element; callers split it into lines when
                // needed.
                return Collections.singletonList(finalContent);
            }
        };
    }

    @Override
    public Map toJson() {
        if (OSUtils.isLinux()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("docker_type", this.isInDocker());
            m.put("is_kubernetes", this.isKubernetes());
            // Identifiers pass through enc; flags, motherboard data, the truncated id and cgroups
            // are stored as read.
            m.put("session_id", enc(this.getSessionID()));
            m.put("boot_id", enc(this.getBootID()));
            m.put("machine_uuid", enc(this.getProductUUID()));
            m.put("motherboard_data", this.getMotherboardInfo());
            m.put("container_id_truncated", this.getContainerID());
            m.put("container_id_untruncated", enc(this.getFullContainerID(getCGroups())));
            m.put("docker_env_file_exists", this.dockerEnvExists());
            m.put("container_env_file_exists", this.containerEnvExists());
            // String.valueOf turns a null kernel into the text "null", so this entry is never null
            // before encryption.
            m.put("kernel_information", enc(String.valueOf(this.getKernel())));
            m.put("cgroup_cpu", this.getCgroup("cpu"));
            m.put("aws_execution_env", System.getenv("AWS_EXECUTION_ENV"));
            m.put("kubernetes_service_host", System.getenv("KUBERNETES_SERVICE_HOST"));
            m.put("cgroups", this.getCGroups());
            return m;
        } else if (OSUtils.isWindows()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("docker_type", this.isInDocker());
            m.put("machine_uuid", enc(this.getProductUUID()));
            return m;
        } else {
            // Linux and Windows each build their own map; any other OS gets the fixed map from
            // notLinuxMachineData.
            return notLinuxMachineData();
        }
    }

    @Override
    public Map<String, String> toPrometheus() {
        if (OSUtils.isLinux()) {
            Map<String, String> m = new LinkedHashMap<>();
            // Unlike toJson, this map omits docker_type and the cgroup list, and null values are
            // skipped instead of stored.
            putIfNotNull(m, "is_kubernetes", String.valueOf(this.isKubernetes()));
            putIfNotNull(m, "session_id", enc(this.getSessionID()));
            putIfNotNull(m, "boot_id", enc(this.getBootID()));
            putIfNotNull(m, "machine_uuid", enc(this.getProductUUID()));
            putIfNotNull(m, "motherboard_data", this.getMotherboardInfo());
            putIfNotNull(m, "container_id_truncated", this.getContainerID());
            putIfNotNull(m, "container_id_untruncated", enc(this.getFullContainerID(getCGroups())));
            putIfNotNull(m, "docker_env_file_exists", String.valueOf(this.dockerEnvExists()));
            putIfNotNull(m, "container_env_file_exists", String.valueOf(this.containerEnvExists()));
            putIfNotNull(m, "kernel_information", enc(String.valueOf(this.getKernel())));
            putIfNotNull(m, "cgroup_cpu", this.getCgroup("cpu"));
            putIfNotNull(m, "aws_execution_env", System.getenv("AWS_EXECUTION_ENV"));
            putIfNotNull(m, "kubernetes_service_host", System.getenv("KUBERNETES_SERVICE_HOST"));
            return m;
        } else if (OSUtils.isWindows()) {
            Map<String, String> m = new LinkedHashMap<>();
            putIfNotNull(m, "machine_uuid", enc(this.getProductUUID()));
            return m;
        } else {
            // Callers must handle a null map on systems that are neither Linux nor Windows.
            return null;
        }
    }

    private static void putIfNotNull(Map<String, String> map, String key, String value) {
        if (value == null) {
            return;
        }
        map.put(key, value);
    }

    private Map notLinuxMachineData() {
        Map<String, Object> m = new HashMap<>();

        m.put("docker_type", false);
        m.put("session_id", null);
        m.put("machine_uuid", null);
        m.put("motherboard_data", null);
        m.put("container_id_truncated", null);
        m.put("container_id_untrucated", null);
        m.put("docker_env_file_exists", false);
        m.put("container_env_file_exists", false);
        m.put("kernel_information information", null);
        m.put("cgroup_cpu", null);
        m.put("aws_execution_env", null);
        m.put("kubernetes_service_host", null);
        return m;
    }

    /**
     * Returns the encrypted text when the encrypter could be built and encryption succeeds;
     * otherwise, and for null input, returns the argument unchanged.
     */
    private String enc(String s) {
        if (cryptor == null) {
            try {
                cryptor = new DesEncrypter("CHANGEME");
            } catch (GeneralSecurityException ignored) {
            }
        }
        if (cryptor != null && s != null) {
            try {
                return cryptor.encrypt(s);
            } catch (Exception ignored) {
            }
        }
        return s;
    }

    @Override
    public Map<String, String> getCgroupMap() {
        List<String> cgroups = getCGroups();
        if (cgroups == null || cgroups.isEmpty()) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (String cgroup : cgroups) {
            // Each cgroup line has the form "id:controllers:path", so "4:cpu,cpuacct:/docker/abc"
            // maps both cpu and cpuacct to "/docker/abc".
            String[] splits = cgroup.split(":");
            if (splits.length >= 3) {
                String hierarchy = splits[2];
                String[] names = splits[1].split(",");
                for (String name : names) {
                    // A controller seen on a later line overwrites the earlier path; a line like
                    // "0::/" maps the empty name to "/".
                    map.put(name, hierarchy);
                }
            }
        }
        return map;
    }

    @Override
    public String getCgroup(String name) {
        // Rebuilds the map from /proc/self/cgroup on every call.
        Map<String, String> map = getCgroupMap();
        if (map == null) {
            return null;
        } else {
            return map.get(name);
        }
    }

    /**
     * DEFAULT covers any container found through the forcing property, Fargate or the marker
     * files; KUBERNETES enables the kubepods id parsing.
     */
    protected enum ContainerType {
        DEFAULT,
        KUBERNETES
    }

    public interface IResponse {

        /**
         * Zero means the read succeeded; readFile uses -1 for failure.
         */
        int getExitCode();

        String err();

        List<String> out();
    }
}
