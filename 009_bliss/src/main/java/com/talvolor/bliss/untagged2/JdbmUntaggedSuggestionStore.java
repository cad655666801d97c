/*
 * Persists untagged-file suggestions in a JDBM B-tree keyed by the parent directory path of each
 * suggestion's files. The record manager is opened on the given file at construction. The tree is
 * loaded or created lazily by getSuggestions on first use, and every read and write goes through
 * it. Each mutating call commits at once. clear drops the named tree and resets the cached
 * reference so the next access recreates it, and shutdown commits and closes the record manager.
 */
package com.talvolor.bliss.untagged2;

import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.untagged.UntaggedFilesParent;
import com.talvolor.bliss.untagged.UntaggedSuggestion;
import com.talvolor.bliss.untagged.UntaggedSuggestionStore;
import com.talvolor.util.JdbmUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import jdbm.RecordManager;
import jdbm.RecordManagerFactory;
import jdbm.btree.BTree;
import jdbm.helper.StringComparator;
import jdbm.helper.Tuple;
import jdbm.helper.TupleBrowser;

import org.apache.log4j.Logger;

public class JdbmUntaggedSuggestionStore implements UntaggedSuggestionStore {

    private static final Logger LOG = Logger.getLogger(JdbmUntaggedSuggestionStore.class);

    /**
     * The name of the index of {@link UntaggedSuggestion}s by parent path.
     */
    private static final String FILES_TO_SUGGESTIONS_INDEX_NAME = "dirToSuggestions";

    /**
     * Owns the database file and also serves as the lock object when the tree is loaded lazily.
     */
    private final RecordManager recordManager;

    // Indexes
    private volatile BTree<String,UntaggedSuggestion> suggestions;

    public JdbmUntaggedSuggestionStore(File dbFile) {
        try {
            Properties props = new Properties();
            recordManager = RecordManagerFactory.createRecordManager(dbFile.getAbsolutePath(), props);
        } catch (IOException e) {
            throw new RuntimeException("Failed to initialise JDBM " + TagIndex.class.getSimpleName(), e);
        }
    }

    /**
     * Double-checked lazy load: the volatile field lets the fast path skip the lock, and the
     * second check inside the lock stops two threads from both loading the tree. The commit
     * persists the named tree if it was just created.
     */
    private BTree<String, UntaggedSuggestion> getSuggestions() throws IOException {
        if (suggestions != null) return suggestions;
        synchronized (recordManager) {
            if (suggestions != null) return suggestions;
            suggestions = JdbmUtils.loadOrCreateBTree(FILES_TO_SUGGESTIONS_INDEX_NAME, new StringComparator(), recordManager);
            
            recordManager.commit();
        }
        return suggestions;
    }
    
    @Override
    public Iterable<UntaggedSuggestion> all() throws IOException {
        List<UntaggedSuggestion> suggestions = Lists.newArrayList();

        BTree<String,UntaggedSuggestion> storedSuggestions = getSuggestions();
        
        TupleBrowser<String,UntaggedSuggestion> browser = storedSuggestions.browse();
        Tuple<String,UntaggedSuggestion> tuple = new Tuple<String,UntaggedSuggestion>(); 
        // Browsing from the start walks entries in key order, so the list is sorted by parent
        // path.
        while (browser.getNext(tuple)) {
            suggestions.add(tuple.getValue());
        }

        return suggestions;
    }

    @Override
    public void add(UntaggedSuggestion suggestion) throws IOException {
        // A suggestion with no files has no parent directory to use as a key, so it is rejected
        // before the tree is touched.
        if (suggestion.getUntaggedFiles() == null || Iterables.isEmpty(suggestion.getUntaggedFiles())) {
            throw new IllegalArgumentException("Cannot store " + UntaggedSuggestion.class.getSimpleName()
                    + "s for " + suggestion.getTitle() + " without files");
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Adding suggestion: " + suggestion);
        }

        // The key is the parent path derived from the files. Inserting with replace set means a
        // later suggestion for the same parent overwrites the earlier one, so each parent holds at
        // most one entry.
        getSuggestions().insert(UntaggedFilesParent.create(suggestion.getUntaggedFiles()).parent, suggestion, true);
        recordManager.commit();
    }

    @Override
    public void shutdown() {
        try {
            // Commit comes before close so pending changes reach the file; an IOException is
            // logged rather than thrown.
            recordManager.commit();
            recordManager.close();
        } catch (IOException e) {
            LOG.error("Failed to shutdown record manager cleanly", e);
        }
    }

    @Override
    public synchronized void delete(UntaggedSuggestion toDelete) throws IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Deleting suggestion: " + toDelete);
        }
        // The key is recomputed from the files the same way add did, so the suggestion passed in
        // must carry files with the same parent to match the stored entry.
        getSuggestions().remove(UntaggedFilesParent.create(toDelete.getUntaggedFiles()).parent);
        recordManager.commit();
    }

    @SuppressWarnings("unused")
	private void printSuggestions() throws IOException {
        BTree<String,UntaggedSuggestion> storedSuggestions = getSuggestions();
        TupleBrowser<String,UntaggedSuggestion> browser = storedSuggestions.browse();
        Tuple<String,UntaggedSuggestion> tuple = new Tuple<String,UntaggedSuggestion>(); 
        while (browser.getNext(tuple)) {
        	System.out.println( tuple.getKey() + " : " + tuple.getValue());
        }
    }

    @Override
    public Iterable<UntaggedSuggestion> get(int startIndex, int endIndex) throws IOException {
        List<UntaggedSuggestion> suggestions = Lists.newArrayList();
        BTree<String,UntaggedSuggestion> storedSuggestions = getSuggestions();
        TupleBrowser<String,UntaggedSuggestion> browser = storedSuggestions.browse();
        Tuple<String,UntaggedSuggestion> tuple = new Tuple<String,UntaggedSuggestion>(); 
        
        int cursor = 0;
		// Indexes are zero-based and both bounds are inclusive. With startIndex 2 and endIndex 4,
		// entries 0 and 1 are skipped and entries 2, 3 and 4 are added. The loop stops once cursor
		// equals 5.
		while (browser.getNext(tuple) && cursor < endIndex +1) {
        	cursor++;
        	if (cursor -1 < startIndex) {
        		continue;
        	}
            suggestions.add((UntaggedSuggestion) tuple.getValue());
        }

        return suggestions;
    }

    @Override
    public int totalSize() {
        try {
            // entryCount is narrowed to int, and an IOException is rethrown unchecked because this
            // method does not declare it.
            return (int)getSuggestions().entryCount();
        } catch (IOException e) {
            throw new RuntimeException("Failed to lookup size for suggestions");
        }
    }

    public void clear() {
        try {
            // Deletes the whole named tree rather than its entries. Nulling the cached reference
            // forces getSuggestions to load or create a fresh empty tree on next use.
            JdbmUtils.deleteNamedObject(recordManager, FILES_TO_SUGGESTIONS_INDEX_NAME);
            suggestions = null;
            recordManager.commit();
        } catch (IOException e) {
            LOG.error("Failed to clear record manager cleanly", e);
        }
    }

    @Override
    public Iterable<UntaggedSuggestion> get(String parentPath) throws IOException {
        List<UntaggedSuggestion> suggestions = Lists.newArrayList();
        BTree<String,UntaggedSuggestion> storedSuggestions = getSuggestions();
        TupleBrowser<String,UntaggedSuggestion> browser = storedSuggestions.browse();
        Tuple<String,UntaggedSuggestion> tuple = new Tuple<String,UntaggedSuggestion>(); 
        while (browser.getNext(tuple)) {
        	// Scans every entry and compares keys exactly, so the path must equal the stored
        	// parent string. The result holds at most one suggestion, since add replaces per key.
        	if (tuple.getKey().equals(parentPath)) {
        		suggestions.add((UntaggedSuggestion) tuple.getValue());
        	}
        }
        return suggestions;
    }
    
}
