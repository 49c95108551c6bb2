/*
 * Keeps an ordered, persisted list of source directories and uses it to find the text of a source
 * file for a class name and file name, and to suggest file names for a prefix. List order is
 * search priority: loadFile and predict walk roots from first to last. Each change (add, remove,
 * reorder, or a root's enabled flag flipping, reported through propertyChange) rewrites the whole
 * list as JSON under one key of an OSGi configuration. activate reads that JSON back once the
 * ConfigurationAdmin reference is bound.
 */
package com.valbevan.fusionreactor.plugin.jvmti.source;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valbevan.fusionreactor.plugin.jvmti.conf.FileGsonSerializer;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

@Component(policy = ConfigurationPolicy.IGNORE, immediate = true, enabled = true)
@Service(value = ISourceInventory.class)
public class SourceInventory implements ISourceInventory, PropertyChangeListener {
    /**
     * Identity of the configuration that holds the serialized root list; CFG_KEY_ROOTS is the
     * single property used inside it.
     */
    public static final String PID = "com/valbevan/fusionreactor/plugin/jvmti/SourceRoots";
    public static final String CFG_KEY_ROOTS = "root";

    /**
     * Injected by the component runtime through the bind/unbind methods; activate dereferences it,
     * so it must be present before activation.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin configurationAdmin;

    /**
     * Stays null until activate runs; until then updateConfig and initConfiguration return at
     * once, so changes made earlier are not stored.
     */
    protected Configuration config;

    /**
     * Copy-on-write, so loadFile and predict can iterate while roots are added, removed or
     * swapped; index order is priority.
     */
    private final List<SourceRoot> roots = new CopyOnWriteArrayList<SourceRoot>();

    @Activate
    protected void activate(final ComponentContext componentContext) throws IOException {
        config = configurationAdmin.getConfiguration(PID, null);
        initConfiguration();

    }

    @Override
    public void addRoot(final SourceRoot root) {
        // Throws before the listener is attached, so a rejected duplicate leaves nothing
        // registered; duplicates are judged by SourceRoot.equals, which compares directory paths.
        checkNotExists(root);
        root.addPropertyChangeListener(this);
        roots.add(root);
        updateConfig();
    }

    @Override
    public Collection<SourceRoot> getRoots() {
        // Returns the live list rather than a copy; iteration over it still sees a consistent
        // snapshot because of copy-on-write.
        return roots;
    }

    @Override
    public void remove(final SourceRoot root) {
        // The configuration is rewritten even when the root was not in the list.
        roots.remove(root);
        root.removePropertyChangeListener(this);
        updateConfig();
    }

    private void checkNotExists(final SourceRoot root) {
        if (roots.contains(root)) {
            throw new IllegalStateException(root.getAbsolutePath() + " already exists");
        }
    }

    @Override
    public SourceRoot lookup(final String id) {
        // Ids are absolute paths (see SourceRoot.getId), so this matches by path; the first match
        // wins and null means none matched.
        for (final SourceRoot root : roots) {
            if (root.getId().equals(id)) {
                return root;
            }
        }
        return null;
    }

    @Override
    public void decreasePriority(final SourceRoot root) {
        // Moves the root one place later, e.g. index 1 of 3 swaps with index 2; a root already
        // last stays put, and the configuration is written either way.
        final int index = roots.indexOf(root);
        if (index < roots.size() - 1) {
            Collections.swap(roots, index, index + 1);
        }
        updateConfig();
    }

    @Override
    public void increasePriority(final SourceRoot root) {
        // Moves the root one place earlier; the root at index 0 stays at the head.
        final int index = roots.indexOf(root);
        if (index >= 1) {
            Collections.swap(roots, index, index - 1);
        }
        updateConfig();
    }

    protected void initConfiguration() throws IOException {
        if (config == null) {
            return;
        }

        // Each early return below leaves roots untouched: no configuration, no properties, or no
        // "root" key.
        final Dictionary configuration = config.getProperties();
        if (configuration == null || configuration.isEmpty()) {
            return;
        }

        final String json = (String) configuration.get(CFG_KEY_ROOTS);
        if (json == null) {
            return;
        }

        final Gson gson = createGson();
        final Type type = new TypeToken<List<SourceRoot>>() {

        }.getType();
        // Only @Expose fields (directory and enabled flag) are restored; each root gets this
        // inventory as listener so later toggles are persisted. No duplicate check is made here.
        final List<SourceRoot> rootsFromConfig = gson.fromJson(json, type);
        for (final SourceRoot root : rootsFromConfig) {
            root.addPropertyChangeListener(this);
            roots.add(root);
        }
    }

    protected void updateConfig() {
        if (config == null) {
            return;
        }

        // A configuration that has never been stored has no properties, so a fresh Properties is
        // filled instead.
        Dictionary configuration = config.getProperties();
        if(configuration == null){
            configuration = new Properties();
        }

        final Gson gson = createGson();
        // The entire list is serialized in current order, so the stored JSON records priority as
        // well as membership.
        final String json = gson.toJson(roots);
        configuration.put(CFG_KEY_ROOTS, json);

        try {
            config.update(configuration);
        }
        catch (final IOException e) {
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Called by SourceRoot.setEnabled only when the flag really changes; the whole list is
        // written again.
        updateConfig();
    }

    public final static Gson createGson(){
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(File.class, new FileGsonSerializer());
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        return gsonBuilder.create();
    }

    @Override
    public String loadFile(final String aClassName, final String aFilename) {
        //start with filename
        File absFile = new File(aFilename);
        // Step one: an absolute path to an existing regular file is read directly, ignoring roots;
        // a relative name such as "Foo.java" falls through.
        if (absFile.exists() && absFile.isFile() && absFile.isAbsolute()) {
            try {
                return loadContents(absFile);
            }
            catch (final IOException ioe) {
                Log.logError("Cannot load " + absFile.getAbsolutePath(), ioe);
            }
        }


        //transform class name to filename and search on relative path
        final String classnameBasedFile = aClassName.replace(".", File.separator) + ".java";
        // Step two: the class name becomes a package path, e.g. "com.acme.Foo" gives
        // "com/acme/Foo.java" on Unix, tried under each root in priority order; a read error moves
        // on to the next root.
        for (final SourceRoot root : roots) {
            final File foundFile = root.findByRelativePath(classnameBasedFile);
            if (foundFile != null) {
                try {
                    return loadContents(foundFile);
                }
                catch (final IOException ioe) {
                    Log.logError("Cannot load " + foundFile.getAbsolutePath(), ioe);
                }
            }
        }

        //search by filename
        final String filename = absFile.getName();
        // A name ending in .java, in any letter case, returns null here; other names such as
        // "index.jsp" are tried per root, first as the given relative path and then by a recursive
        // search for the bare name.
        if(filename.toLowerCase().endsWith(".java")){
            return null;
        }

        for (final SourceRoot root : roots) {
            //on relative path
            File foundFile = root.findByRelativePath(aFilename);
            if (foundFile != null) {
                try {
                    return loadContents(foundFile);
                }
                catch (final IOException ioe) {
                    Log.logError("Cannot load " + foundFile.getAbsolutePath(), ioe);
                }
            }

            //on filename
            foundFile = root.findByFilename(filename);
            if (foundFile != null) {
                try {
                    return loadContents(foundFile);
                }
                catch (final IOException ioe) {
                    Log.logError("Cannot load " + foundFile.getAbsolutePath(), ioe);
                }
            }
        }

        //not found
        return null;
    }

    protected String loadContents(final File file) throws IOException {
        final long length = file.length();
        // At most 1048576 bytes are read, so a 3 MB file yields only its first megabyte; bytes are
        // decoded with the platform default charset.
        final int maxRead = Math.min(1048576, (int) length);
        final byte[] buffer = new byte[maxRead];
        final FileInputStream fin = new FileInputStream(file);
        try {
            fin.read(buffer);
        }
        finally {
            fin.close();
        }
        return new String(buffer);
    }

    @Override
    public void predict(final List<String> results, final String prefix, final long giveUpAt) {
        for (SourceRoot root : roots) {
            // Disabled roots are skipped; the deadline is checked before each root and again
            // inside SourceRoot.predict, and matches accumulate in the caller's list in priority
            // order.
            if (root.isEnabled()) {
                //If the request was cancelled, stop
                if (System.currentTimeMillis() > giveUpAt) {
                    return;
                }
                root.predict(results, prefix, giveUpAt);
            }
        }
    }

    /**
     * Bind/unbind pair for the mandatory reference; unbind clears the field only when the
     * withdrawn service is the one currently held.
     */
    protected void bindConfigurationAdmin(final ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    protected void unbindConfigurationAdmin(final ConfigurationAdmin admin) {
        if (configurationAdmin == admin) {
            configurationAdmin = null;
        }
    }

}
