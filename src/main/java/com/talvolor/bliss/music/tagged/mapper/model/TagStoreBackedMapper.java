/*
 * Answers queries about tagged music elements by building query objects bound to the shared model
 * and running them against the tag index. Results always come back as the index's unmodifiable
 * collections. Each subclass supplies getTagTypes, which fixes the tags that retrieveAll,
 * retrieve(String) and retrieve(StorageNode...) look for. Related-element lookups take two steps:
 * first find the storage nodes that hold a given element, then query a different tag restricted to
 * those nodes.
 */
package com.talvolor.bliss.music.tagged.mapper.model;

import com.talvolor.bliss.music.tagged.Tagged;
import com.talvolor.bliss.music.tagged.query.QueryForStorageNodesWithNamedTag;
import com.talvolor.bliss.music.tagged.query.QueryForTagValue;
import com.talvolor.bliss.music.tagged.query.QueryForTagged;
import com.talvolor.bliss.music.tagged.query.QueryForTaggedInSiblingStorageNodes;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.tagindex.model.TagIndex;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQuery;
import com.talvolor.bliss.platform.tagindex.model.TagStoreQueryResults;

import java.util.Collection;

abstract class TagStoreBackedMapper <T extends Tagged> implements TaggedMapper<T> {


	private final TagIndex tagStore;
	private final TaggedModel musicModel;

	/**
	 * The model is handed to every query factory below, so all queries resolve elements against
	 * this same model.
	 */
	public TagStoreBackedMapper(TaggedModel model, TagIndex tagStore) {
		super();
		this.tagStore = tagStore;
		this.musicModel = model;
	}

	protected TaggedModel getMusicModel() {
		return musicModel;
	}

	protected
	void
	addToStore(StorageNode storageNode, T element) {
		tagStore.store(storageNode);
	}

	@Override
	public Collection<T> retrieveAll() {
		// With no name or node restriction, this returns every element carrying any of the
		// subclass's tag types.
		TagStoreQuery<T> query = createQueryForTag(getTagTypes());
		
		return tagStore.retrieve(query).unmodifiableCollection();
	}
	
	/**
	 * Read afresh on each retrieval call, so it decides which tags retrieveAll, retrieve(String)
	 * and retrieve(StorageNode...) match.
	 */
	protected abstract Tag[] getTagTypes(); 

	@Override
	public Collection<StorageNode> getAllStorageNodesForTagged(
			Tagged element) {
		// Finds the storage nodes whose tags contain the given element, for example every file
		// that carries a given track.
		return tagStore.retrieve(QueryForStorageNodesWithNamedTag.containing(element)).unmodifiableCollection();
	}

	@Override
	public Collection<T> retrieve(String name) {
		// The name is matched against each of the subclass's tag types, not against one tag alone.
		QueryForTagValue<T> queryForTagByName = 
				createQueryForTagValue(name, getTagTypes())
		;

		return retrieveUnmodifiableCollection(queryForTagByName);
	}

	private
	<U>
	Collection<U> retrieveUnmodifiableCollection(TagStoreQuery<U> create) {
		return tagStore.retrieve(create).unmodifiableCollection();
	}

	// TODO This should be named getTaggedInParentStorageNodes
	protected <U extends Tagged> Collection<U> getSiblingElementsForTag(Tagged tagged, Tag tag) {
		// Wait what? We want to give someone the entire hierarchy? 
		if (null == tagged) {
			// Rejected here, before any query is built, because the node lookup below needs an
			// element to search for.
			throw new IllegalArgumentException("tagged may not be null");
		}

		// Step one: collect every storage node that carries this element.
		Collection<StorageNode> storageNodesForTagged = getAllStorageNodesForTagged(tagged);

		// Step two: query the requested tag only within those nodes. For a track held in two
		// files, this returns the album names tagged on those two files.
		return getTaggedInStorageNode(tag, storageNodesForTagged);
	}

	protected
	<U extends Tagged>
	Collection<U> getTaggedInStorageNode(Tag tag,
			Collection<StorageNode> storageNodesForTagged) {

		// The nodes are copied into an array because the query's node restriction takes varargs.
		// An empty collection gives an empty array.
		TagStoreQuery<Tagged> create = createQueryForTag(tag).in(storageNodesForTagged
				.toArray(new StorageNode[storageNodesForTagged.size()]));
		TagStoreQueryResults<Tagged> retrieve = this.tagStore.retrieve(create
				);


		// The cast is unchecked, so the caller must pass a tag whose elements really are of type
		// U.
		return (Collection<U>)retrieve.unmodifiableCollection();
	}

	

	protected
	<U extends Tagged>
	QueryForTagValue<U>
	createQueryForTagValue(String name, Tag...tag) {
		// A fresh query bound to the model is created on each call, so callers never share query
		// state.
		QueryForTagValue<U> queryForTagByName = 
				QueryForTagValue.
				create(getMusicModel())
				;
		return queryForTagByName.tagged(name, tag);
	}

	protected <U extends Tagged> QueryForTagValue<U> createQueryForTagValueWithSiblings(
			String name, Tag[] tags, String siblingValue, Tag[] siblingTags) {
		// The base query matches the element's own value and tags. The sibling value and tags
		// below add a second condition on top of it.
		QueryForTagValue<U> queryForTagValue = 
				createQueryForTagValue(
						name, tags)
		;
		QueryForTagValue<U> baseQuery = queryForTagValue;

		queryForTagValue = 
				baseQuery.withSiblingTags(siblingValue, siblingTags)
		;
		return queryForTagValue;
	}

	protected
	<U extends Tagged>
	QueryForTagged<U>
	createQueryForTag(Tag ...tag) {
		// The explicit type witness lets the caller choose the element type the query returns.
		return QueryForTagged.<U>create(getMusicModel()).tagged(tag);
	}

	@Override
	public Collection<T> retrieve(StorageNode... sns) {
		// Uses the subclass's own tag types, limited to the given nodes.
		return retrieve(getTagTypes(), sns);
	}

	protected Collection<T> retrieve(Tag[] tagTypes, StorageNode... sns) {
		TagStoreQuery<Tagged> create = 
				createQueryForTag(
						tagTypes
						).
						in(sns)
						;
		TagStoreQueryResults<Tagged> retrieve = 
				this.tagStore.retrieve(create
						);

		// Unchecked cast: it holds only if getTagTypes names tags whose elements are of type T.
		return (Collection<T>)retrieve.unmodifiableCollection();
	}

	protected Collection<T> getTaggedInStorageNodeParent(Tag tag, Collection<? extends StorageNode> potentialSiblings) {
		// The candidate nodes and the tag are given to a dedicated query built from the model.
		TagStoreQuery<T> fromSnAndTag =
				QueryForTaggedInSiblingStorageNodes.from(musicModel, potentialSiblings, tag);

		return tagStore.retrieve(fromSnAndTag).unmodifiableCollection();
	}
	
	protected Collection<T> getTaggedWithSiblings(final String value, final Tag[] tags, final String sibVal, final Tag[] sibTags) {
		final QueryForTagValue<T> q =
				createQueryForTagValueWithSiblings(value, tags, sibVal, sibTags)
		;

		TagStoreQueryResults<T> retrieve = this.tagStore.retrieve(q);

		return retrieve.unmodifiableCollection();
	}
	
}
