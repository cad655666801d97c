/*
 * Adapts an UntaggedSuggestionStore to the WriteableUntaggedSuggestionMapper interface by
 * forwarding each call to the matching store method: the index-range and path variants of
 * suggestions both go to store.get. find is the only method that adds logic of its own.
 */
package com.talvolor.bliss.untagged2;

import com.talvolor.bliss.untagged.UntaggedSuggestion;
import com.talvolor.bliss.untagged.UntaggedSuggestionStore;
import com.talvolor.bliss.untagged.WriteableUntaggedSuggestionMapper;
import com.talvolor.util.Option;
import com.google.common.collect.Iterables;

import java.io.IOException;

public class SuggestionStoreWriteableUntaggedSuggestionMapper implements WriteableUntaggedSuggestionMapper {

    private final UntaggedSuggestionStore store;

    public SuggestionStoreWriteableUntaggedSuggestionMapper(UntaggedSuggestionStore store) {
	this.store = store;
    }

    @Override
    public Iterable<UntaggedSuggestion> all() throws IOException {
	return store.all();
    }

    @Override
    public void add(UntaggedSuggestion suggestion) throws IOException {
	store.add(suggestion);
    }

    @Override
    public void shutdown() {
	store.shutdown();
    }

    @Override
    public void delete(UntaggedSuggestion toDelete) throws IOException {
	store.delete(toDelete);
    }

    /**
     * The range is passed to the store as given; this class does not check it.
     */
    @Override
    public Iterable<UntaggedSuggestion> suggestions(int startIndex, int endIndex) throws IOException {
	return store.get(startIndex, endIndex);
    }

    @Override
    public int totalSize() throws IOException {
	return store.totalSize();
    }

    @Override
    public Iterable<UntaggedSuggestion> suggestions(String parentPath) throws IOException {
	return store.get(parentPath);
    }

    /**
     * Treats the folder name as a parent path and returns the first suggestion found under it, or
     * none if there are none. The iterable is walked twice, once by isEmpty and again for the
     * first element, so a lazily computed result is evaluated twice.
     */
    @Override
    public Option<UntaggedSuggestion> find(String folderName) throws IOException {
	Iterable<UntaggedSuggestion> iterable = store.get(folderName);
	if (Iterables.isEmpty(iterable)) {
	    return Option.none();
	}
	return Option.some(iterable.iterator().next());
    }
}
