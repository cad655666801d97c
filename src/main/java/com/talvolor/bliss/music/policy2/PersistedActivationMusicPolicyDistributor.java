package com.talvolor.bliss.music.policy2;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.ComplianceUpdate;
import com.talvolor.bliss.music.conceptual.model.NullMusicModelListener;
import com.talvolor.bliss.music.policy.MusicPolicy;
import com.talvolor.bliss.music.policy.MusicPolicyDistributor;
import com.talvolor.bliss.music.policy.MusicPolicyName;
import com.talvolor.bliss.music.policy.PolicyCommandExecutor;
import com.talvolor.bliss.music.policy.PolicyContext;
import com.google.common.base.Splitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * Decorator around {@link InMemoryMusicPolicyDistributor} that stores user
 * chosen active policies so the
 * activations survive shut down and startup of the client.
 * </p>
 */
public class PersistedActivationMusicPolicyDistributor extends NullMusicModelListener
        implements MusicPolicyDistributor {
    
    private final static Logger LOG = Logger.getLogger(PersistedActivationMusicPolicyDistributor.class);
    
    /**
     * Name of the property used to persist the comma separated list of current active
     * policies.
     */
    public final static String PROPERTY_ACTIVE="active_policies";
    
    /**
     * Config file for active policy configurations
     */
    private final File configFile;
    
    /**
     * Wrapped {@link InMemoryMusicPolicyDistributor} that is decorated to store active
     * rules.
     */
    private final InMemoryMusicPolicyDistributor wrappedDistributor;

    /**
     * Constructor.
     * 
     * @param config File for storing configuration applied to each {@link MusicPolicy}.
     * @param policies Collection of {@link MusicPolicy}s this {@link #MusicPolicyDistributor}
     * will handle
     * @param commandExecutor {@link PolicyCommandExecutor} to which this {@link #MusicPolicyDistributor}
     * will send {@link PolicyCommand}s
     * @throws IOException if the config file doesn't exist, isn't a file or isn't readable
     */
    public PersistedActivationMusicPolicyDistributor(File config,
            Collection<? extends MusicPolicy<? extends PolicyContext>> policies,
            PolicyCommandExecutor commandExecutor) throws IOException {
        // Checks run in this order so the message names the first failing condition; each one
        // throws FileNotFoundException, which is the IOException that callers see.
        if (!config.exists()) {
            throw new FileNotFoundException(config.getAbsolutePath() + " does not exist");
        } else if (!config.isFile()) {
            throw new FileNotFoundException(config.getAbsolutePath() + " is not a file");
        }
        if (!config.canRead()) { throw new FileNotFoundException(config.getAbsolutePath() + " could not be read"); }
        configFile = config;
        // The wrapped distributor must exist before initialiseFromConfigFile, because startup
        // activations go through it.
        wrappedDistributor = new InMemoryMusicPolicyDistributor(policies, commandExecutor);
        createConfigFileIfDoesntExist();
        // Activations at startup go straight to the wrapped distributor, not to activate(), so
        // loading the file never rewrites it.
        initialiseFromConfigFile();
    }

    /**
     * Creates the config file if it doesn't exist.
     */
    private void createConfigFileIfDoesntExist(){
        if (!configFile.exists()) {
            try {
                FileUtils.touch(configFile);
            }
            catch (IOException e) {
                LOG.error("Could not create '" + configFile + "' to persist "+
                        "activated policies. Policies will have to be reactivated upon restart");
            }            
        }
    }
    
    /**
     * Reads the config file to see which policies are active. The format is
     * validated before any policy is activated.
     */
    private void initialiseFromConfigFile() {
        try {
            Properties props = loadConfigAsProperties();
            String activePoliciesCsv = props.getProperty(PROPERTY_ACTIVE);
            // An absent, empty or whitespace-only property means nothing is activated.
            if (null != activePoliciesCsv && activePoliciesCsv.trim().length() != 0) {
                // Guava's split result can be iterated more than once, so it is walked once to
                // validate and again to activate.
                Iterable<String> activePolicies = Splitter.on(',').split(activePoliciesCsv);
                for (String activePolicy : activePolicies) {
                    // Every name is checked before any is activated, so one malformed entry leaves
                    // all policies inactive rather than some of them.
                    if (!MusicPolicyName.validate(activePolicy)) {
                        LOG.warn(PROPERTY_ACTIVE + " property did not match the expected format of "
                                + "\\w+(\\.\\w+)*(,\\w+(\\.\\w+)*)*, was " + activePoliciesCsv + ". "
                                + "Will not persist active policies.");
                        return;
                    }
                }
                for (String stringName : activePolicies) {
                    wrappedDistributor.activate(MusicPolicyName.valueOf(stringName));
                }
            }
        }
        catch (IOException e) {
            // A read failure is logged and swallowed, so construction still succeeds with every
            // policy inactive.
            LOG.warn("Failed to load config file. Will proceed with all policies deactivated. "
                    + "Subsequent persistence of activation may fail.", e);
        }
    }

    /**
     * Resolves and opens {@link #configFile}, loads it as a property and closes it.
     * 
     * @return {@link Properties} form of {@link #configFile}
     * @throws IOException if {@link #configFile} can't be resolved, opened or loaded
     * as {@link Properties}
     * @throws FileNotFoundException if {@link #configFile} can't be resolved or opened
     */
    private Properties loadConfigAsProperties() throws IOException, FileNotFoundException  {
        Properties props = new Properties();
        try (FileInputStream fileInputStream = new FileInputStream(configFile)) {
            props.load(fileInputStream);
        }
        return props;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.talvolor.bliss.music.policy.MusicPolicyDistributor#albumUpdated(com.talvolor.bliss.music.conceptual.model.ComplianceUpdate)
     */
    @Override
    public void albumUpdated(ComplianceUpdate<Album> compliancy) {
        wrappedDistributor.albumUpdated(compliancy);
    }

    /**
     * Activates the given policy and persists the active policies.
     */
    public synchronized void activate(MusicPolicyName policyName) {
        // The wrapped state changes first, so the file always records the full active set after
        // the change, not just this name.
        wrappedDistributor.activate(policyName);
        persistActivePolicies();
    }


    
    /**
     * Deactivates the given policy and persists the active policies.
     */
    public synchronized void deactivate(MusicPolicyName policyName) {
        wrappedDistributor.deactivate(policyName);
        persistActivePolicies();
    }
    
    /**
     * Returns the policies active in the wrapped distributor.
     */
    public Collection<MusicPolicyName> getActivePolicies() {
        return wrappedDistributor.getActivePolicies();
    }
    
    /**
     * Persists the active policies in {@link #configFile}.
     */
    private void persistActivePolicies() {
        // The names are joined with commas, e.g. active a and b.c give "a,b.c". An empty set
        // writes an empty value, which initialiseFromConfigFile reads as no activations.
        StringBuffer bufPolicies = new StringBuffer();
        for (MusicPolicyName activePolicy : wrappedDistributor.getActivePolicies()) {
            if(bufPolicies.length() > 0) {
                bufPolicies.append(",");
            }
            bufPolicies.append(activePolicy);
        }
        try {
            // The existing file is reloaded so that any other properties in it survive; only
            // PROPERTY_ACTIVE is replaced.
            Properties props = loadConfigAsProperties();
            props.setProperty(PROPERTY_ACTIVE, bufPolicies.toString());
            // By default Files.newOutputStream truncates the existing file, so the stored
            // properties replace its whole content.
            try (OutputStream fileOutputStream = Files.newOutputStream(configFile.toPath())) {
                props.store(fileOutputStream, null);
            }
        }
        catch (IOException e) {
            // A write failure leaves the in-memory activation in place, so memory and file can
            // differ until the next successful write.
            LOG.warn("Failed to save active policies. The active policies will be lost at shutdown", e);
        }

    }

    /**
     * Returns whether the given policy is active in the wrapped distributor.
     */
    public boolean isActive(MusicPolicyName policyName) {
        return wrappedDistributor.isActive(policyName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void musicModelCleared() {
        wrappedDistributor.musicModelCleared();
    }

    /**
     * Passes missed enforcement of the given policy to the wrapped distributor.
     */
    public void enforceMissed(MusicPolicyName policyName) {
        wrappedDistributor.enforceMissed(policyName);
    }
}
