/*
 * Keeps the music settings in one properties file: the constructor first has
 * TemporarySettingsUpdater rewrite the file, then loads it into memory, and every getter reads
 * only that in-memory copy. Policy settings share the file under keys prefixed with the policy
 * name and a dot, so lookup filters on that prefix and store(name, ...) replaces it. Each setter
 * changes one entry and then rewrites the whole file with keys in sorted order. Music folders, the
 * file system observer factory class name and the platform state each live under one fixed
 * top-level key.
 */
package com.talvolor.bliss.configuration.file;

import aQute.bnd.annotation.component.Component;

import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.client.PlatformState;
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.config.ConfigFileLocator;
import com.talvolor.bliss.music.policy2.MusicPolicyConfigurationFromMap;
import com.talvolor.bliss.platform.storage.file.FileSystemObserverFactories;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserverFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

@Component
public class FileConfiguredHardcodedMusicPolicyConfigurationProvider implements MusicPolicyConfigurationProvider {
    private static final Logger LOG = Logger.getLogger(FileConfiguredHardcodedMusicPolicyConfigurationProvider.class);
    public static final String KEY_MUSIC_LIBRARY = "musicLibrary";
    public static final String KEY_FILE_SYSTEM_OBSERVER_FACTORY = "fileSystemObserverFactory";
    public static final String KEY_PLATFORM_STATE = "platformState";
    private final Properties properties;
    private final File configFile;

    /**
     * Uses the settings file found by ConfigFileLocator; any failure to read or rewrite it is
     * thrown as IOException.
     */
    public FileConfiguredHardcodedMusicPolicyConfigurationProvider() throws IOException {
        this(new ConfigFileLocator().findSettingsFile());
    }

    public FileConfiguredHardcodedMusicPolicyConfigurationProvider(File configFile) throws IOException {
        this.configFile = configFile;

        // The updater opens the file for reading, so a missing file fails here with
        // FileNotFoundException before any property is loaded.
        TemporarySettingsUpdater.update(configFile);

        properties = new Properties();
        FileInputStream fileInputStream = new FileInputStream(configFile);
        try {
            properties.load(fileInputStream);
        } finally {
            fileInputStream.close();
        }
    }

    @Override
    public MusicPolicyConfiguration lookup(final MusicPolicyName name) {
        // Maps.fromProperties copies the current entries, so the returned configuration does not
        // see later changes. Kept keys still carry their prefix: for policy "P", "P.rate" passes,
        // while "P" alone and "PX.rate" do not, because of the dot.
        Map<String,String> configForPolicy = Maps.filterKeys(Maps.fromProperties(properties), new Predicate<String>() {

            @Override
            public boolean apply(String key) {
                return key.startsWith(name.toString()+".");
            }
        });
        
        return new MusicPolicyConfigurationFromMap(name, configForPolicy);
    }

    /**
     * The folders are kept in one property, separated by the system's path separator. Unset gives no
     * folders.
     */
    @Override
    public Iterable<String> getMusicDirectory() {
        // For example, on a system whose separator is ':', "/a::/b" gives ["/a", "/b"]; the empty
        // middle part is dropped.
        return Splitter.on(File.pathSeparatorChar).omitEmptyStrings().splitToList(properties.getProperty(KEY_MUSIC_LIBRARY, ""));
    }

    @Override
    public void store(MusicPolicyName name, MusicPolicyConfiguration setProperty) throws IOException {
        // first remove existing properties under this music policy
        Iterator<Object> removeFrom = properties.keySet().iterator();
        // Removing through the iterator lets entries be deleted during the walk without a
        // ConcurrentModificationException.
        while (removeFrom.hasNext()) {
            if (((String)removeFrom.next()).startsWith(name.toString()+".")) {
                removeFrom.remove();
            }
        }
        
        // now set the new properties
        Properties props = setProperty.getProperties();

        Set<Map.Entry<Object,Object>> propEntries = props.entrySet();

        for (Map.Entry<Object,Object> entry : propEntries) {
            // For example, for policy "P" the key "rate" is stored as "P.rate", which matches the
            // prefix used by lookup and by the removal above.
            properties.put(name.toString()+"."+entry.getKey(), entry.getValue());
        }

        // now store these properties: so they are not only in memory but also on file
        store();
    }

    /**
     * Writes every property, not only the ones just changed, so the file always mirrors the
     * in-memory set.
     */
    private void store() throws FileNotFoundException, IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(configFile);
        // Both keySet and keys return sorted copies, so Properties.store writes the keys in order.
        // The TreeSet needs keys that compare with each other, and every key put here is a String.
        Properties sortedTmpProperies = new Properties() {
            @SuppressWarnings("unchecked")
            @Override
            public Set<Object> keySet() {
                return Collections.unmodifiableSet(new TreeSet<Object>((Set<Object>) super.keySet()));
            }
            @SuppressWarnings("unchecked")
            @Override
            public synchronized Enumeration<Object> keys() {
                return Collections.enumeration(new TreeSet<Object>((Set<Object>) super.keySet()));
            }
        };
        sortedTmpProperies.putAll(properties);
        try {
            sortedTmpProperies.store(fileOutputStream, "");
        } finally {
            fileOutputStream.close();
        }
    }

    @Override
    public void updateMusicDirectory(Iterable<String> directories) throws IOException {
        // Uses the same separator that getMusicDirectory splits on, so the list round-trips. An
        // empty iterable stores "", which reads back as no folders.
        setAndStore(KEY_MUSIC_LIBRARY, Joiner.on(File.pathSeparatorChar).join(directories));
    }

    @Override
    public boolean isChangingMusicFolderAllowed() {
        return true;
    }

    private void setAndStore(String propsKey, String directory) throws IOException, FileNotFoundException {
        properties.setProperty(propsKey, directory);
        store();
    }

    @Override
    public FileSystemObserverFactory getFileSystemObserverFactory() {
        // The value is a fully qualified class name, as written by setFileSystemObserverFactory.
        String fsObsProp = properties.getProperty(KEY_FILE_SYSTEM_OBSERVER_FACTORY);
        if (fsObsProp == null) { 
            return newDefaultFilesystemObserver();
        }
        
        try {
            @SuppressWarnings("unchecked")
            Class<FileSystemObserverFactory> forName = (Class<FileSystemObserverFactory>) Class.forName(fsObsProp);
            // Creates the instance through its no-argument constructor. A missing or inaccessible
            // constructor ends up in the catch blocks below.
            return forName.newInstance();
        } catch (ClassNotFoundException e) {
            LOG.error("Couldn't find "+FileSystemObserverFactory.class.getSimpleName()+": "+fsObsProp+". Will use default instead", e);
        } catch (InstantiationException e) {
            LOG.error("Couldn't create instance of "+fsObsProp+". Will use default instead", e);
        } catch (IllegalAccessException e) {
            LOG.error("Couldn't create instance of "+fsObsProp+". Will use default instead", e);
        }
        
        // Reached only after one of the three caught exceptions has been logged.
        return newDefaultFilesystemObserver();
    }

    private FileSystemObserverFactory newDefaultFilesystemObserver() {
         return new FileSystemObserverFactories.AutoObserverFileSystemObserverFactory();
    }
    
    @Override
    public void setFileSystemObserverFactory(FileSystemObserverFactory factory) throws FileNotFoundException, IOException {
        // Only the class name is kept, so the getter later builds a fresh instance instead of
        // returning this object.
        setAndStore(KEY_FILE_SYSTEM_OBSERVER_FACTORY, factory.getClass().getName());
    }

    @Override
    public void dump(PrintWriter writer) {
        // Entries are written in hash-table order, not sorted as in the file.
        writer.write(this.getClass().getName()+"\n");
        
        Set<Map.Entry<Object,Object>> props = properties.entrySet();
        for (Map.Entry<Object, Object> entry : props) {
            writer.write(entry.getKey() + " = " + entry.getValue() + "\n");
        }
    }
    
    @Override
    public void setPlatformState(PlatformState state) throws IOException {
        // Stores the enum constant's name so that getPlatformState can rebuild it with valueOf.
        setAndStore(KEY_PLATFORM_STATE, state.name());
    }
    
    @Override
    public PlatformState getPlatformState() {
        String property = properties.getProperty(KEY_PLATFORM_STATE);
        if (property == null) return null;
        // Returns null when no state is stored. A stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        return PlatformState.valueOf(property);
    }
}
