/*
 * Stores suggestions in a MapDB tree map keyed by the folder string that UntaggedFilesParent
 * builds from a suggestion's files, so a second suggestion for the same folder replaces the first.
 * Each change is committed at once. Every method is synchronized on the store, so a paged walk
 * sees no concurrent change. shutdown commits and closes the database only the first time; later
 * shutdown calls do nothing.
 */
package com.talvolor.bliss.untagged2;

import com.talvolor.bliss.untagged.UntaggedFilesParent;
import com.talvolor.bliss.untagged.UntaggedSuggestion;
import com.talvolor.bliss.untagged.UntaggedSuggestionStore;
import com.talvolor.mapdb.MapDbUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;

import org.apache.log4j.Logger;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * Keeps suggestions in a MapDB file, one per folder of untagged files, in the order of the
 * folders' paths.
 */
public class MapDbUntaggedSuggestionStore implements UntaggedSuggestionStore {
    private static final Logger LOG = Logger.getLogger(MapDbUntaggedSuggestionStore.class);
    private static final String FOLDERS_TO_SUGGESTIONS = "dirToSuggestions";

    private final DB db;
    private final ConcurrentNavigableMap<String, UntaggedSuggestion> suggestions;

    public MapDbUntaggedSuggestionStore(File dbFile) {
        db = MapDbUtils.makeDb(DBMaker.newFileDB(dbFile), getClass().getClassLoader());
        // makeOrGet opens the stored map of that name or creates an empty one, so suggestions kept
        // in the file are there again when the store is reopened.
        suggestions = db.createTreeMap(FOLDERS_TO_SUGGESTIONS).makeOrGet();
        // Commits so that a newly created map is persisted before any use.
        db.commit();
    }

    public synchronized Iterable<UntaggedSuggestion> all() {
        return ImmutableList.copyOf(suggestions.values());
    }

    public synchronized void add(UntaggedSuggestion suggestion) {
        // A suggestion without files has no folder key, so it is rejected before anything is
        // written.
        if (suggestion.getUntaggedFiles() == null || Iterables.isEmpty(suggestion.getUntaggedFiles())) {
            throw new IllegalArgumentException("Cannot store " + UntaggedSuggestion.class.getSimpleName()
                    + "s for " + suggestion.getTitle() + " without files");
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Adding suggestion: " + suggestion);
        }
        // delete derives its key the same way, so deleting a suggestion removes the entry stored
        // under its files' folder.
        suggestions.put(UntaggedFilesParent.create(suggestion.getUntaggedFiles()).parent, suggestion);
        db.commit();
    }

    public synchronized void delete(UntaggedSuggestion toDelete) {
        suggestions.remove(UntaggedFilesParent.create(toDelete.getUntaggedFiles()).parent);
        db.commit();
    }

    public synchronized Iterable<UntaggedSuggestion> get(int startIndex, int endIndex) {
        ImmutableList.Builder<UntaggedSuggestion> page = ImmutableList.builder();
        int index = 0;
        for (Map.Entry<String, UntaggedSuggestion> e : suggestions.entrySet()) {
            // Entries are walked in key order and counted from zero, and both bounds are
            // inclusive. With five entries, get(1, 3) returns the second to fourth, and an
            // endIndex past the end returns the rest. The break ends the walk once endIndex is
            // passed.
            if (index > endIndex) {
                break;
            }
            if (index >= startIndex) {
                page.add(e.getValue());
            }
            index++;
        }
        return page.build();
    }

    public synchronized Iterable<UntaggedSuggestion> get(String parentPath) {
        UntaggedSuggestion suggestion = suggestions.get(parentPath);
        // A folder with no suggestion gives an empty list, not null.
        return suggestion == null ? ImmutableList.<UntaggedSuggestion>of() : ImmutableList.of(suggestion);
    }

    public synchronized int totalSize() {
        return suggestions.size();
    }

    public synchronized void clear() {
        suggestions.clear();
        db.commit();
    }

    public synchronized void shutdown() {
        // The check lets shutdown be called more than once.
        if (!db.isClosed()) {
            db.commit();
            db.close();
        }
    }
}
