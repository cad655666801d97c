/*
 * Builds a policy response that writes tag values into a set of storage nodes and then applies the
 * resulting change to the platform. Each constructor picks one changer strategy: one tag set to a
 * fixed value, several tags each set to a fixed value, or one tag rewritten by a function of its
 * current value. execute passes the activity log to the changer, which writes the nodes in
 * collection order and stops at the first failure, and the returned StorageNodeChange then updates
 * the platform. Description and title come from the changer, unless a title override was supplied.
 */
package com.talvolor.bliss.music.policy.tagsync.model;

import static com.talvolor.bliss.platform.activity.ActivityLog.Level.DEBUG;
import static com.talvolor.bliss.platform.activity.ActivityLog.Level.WARN;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.music.policy.storage.StorageNodeChange;
import com.talvolor.bliss.music.policy.storage.StorageNodeChanges;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodePredicates;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.talvolor.lang.Throwables;
import com.talvolor.util.Option;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class SetTagResponse extends DefaultResponse implements Serializable {
	private static final Logger LOG = Logger.getLogger( SetTagResponse.class );
	
	/**
	 * Ignore storage nodes that already have the value changed to the new value
	 * @param albumName
	 * @param album
	 * @param tag
	 * @param expected
	 */
	public static Optional<SetTagResponse> ignoreAlreadyChangedInAlbum( final Option<String> albumName, final Album album, final Tag tag, final String expected ) {
		return ignoreAlreadyChanged( albumName, album.getStorageNodes(), tag, expected );
	}
	
	/**
	 * Ignore storage nodes that already have the value changed to the new value
	 * @param albumName
	 * @param storageNodes
	 * @param tag
	 * @param expected
	 */
	public static Optional<SetTagResponse> ignoreAlreadyChanged( final Option<String> albumName, final Collection<? extends StorageNode> storageNodes, final Tag tag, final String expected ) {
		// Keeps only the nodes whose tag value differs from the expected one, copied into a fixed
		// list. For example, three nodes of which two already hold the value leave one node to
		// change.
		final List<? extends StorageNode> toChange = ImmutableList.copyOf( Iterables.filter( storageNodes, Predicates.not( StorageNodePredicates.propertyIs( tag, expected ) ) ) );
		
		// Returning absent when nothing is left avoids the IllegalArgumentException that the
		// constructor throws for an empty collection.
		if( toChange.isEmpty() )
			return Optional.absent();
		else
			return Optional.of( new SetTagResponse( albumName, toChange, tag, expected, Optional.<String>absent() ) );
	}
	
	/**
	 * The strategy chosen by the constructor; execute, getDescription and getTitle all delegate to
	 * it.
	 */
	final protected Changer changer;
	/**
	 * Stays absent unless the five-argument constant constructor supplies a value; getTitle falls
	 * back to the changer's title.
	 */
	private Optional<String> responseTitleOverride = Optional.<String>absent();
	
	public SetTagResponse( final Album album, final Tag tag, final String expected ) {
		// The album name defaults to the tag's name.
		this( Option.some( tag.name() ), album, tag, expected );
	}
	
	public SetTagResponse( final Option<String> albumName, final Album album, final Tag tag, final String expected ) {
		this( albumName, album.getStorageNodes(), tag, expected, Optional.<String>absent() );
	}
	
	public SetTagResponse( final Album album, final Tag tag, final Function<Object, String> changeFunction ) {
		this( album.getStorageNodes(), tag, changeFunction );
	}
	
	public SetTagResponse( final Collection<? extends StorageNode> storageNodes, final Tag tag, final Function<Object, String> changeFunction ) {
		// With an always-true predicate, the function is applied to every node.
		this( Option.<String>some( tag.name() ), storageNodes, tag, Predicates.<StorageNode>alwaysTrue(), changeFunction );
	}
	
	/**
	 * Nodes rejected by the predicate are left unwritten and are not counted as affected.
	 */
	public SetTagResponse( final Option<String> albumName, final Collection<? extends StorageNode> storageNodes, final Tag tag, final Predicate<StorageNode> predicate, final Function<Object, String> changeFunction ) {
		super( albumName );
		if( storageNodes.isEmpty() )
			throw new IllegalArgumentException( "storageNodes must not be empty" );
		
		this.changer = new FunctionChanger( storageNodes, tag, predicate, changeFunction );
	}
	
	public SetTagResponse( final Collection<? extends StorageNode> storageNodes, final Tag tag, final String expected ) {
		this( Option.some( tag.name() ), storageNodes, tag, expected, Optional.<String>absent() );
	}
	
	/**
	 * This is the only constructor that sets responseTitleOverride.
	 */
	public SetTagResponse( final Option<String> albumTitle, final Collection<? extends StorageNode> storageNodes, final Tag tag, final String expected, final Optional<String> responseTitleOverride ) {
		super( albumTitle );
		if( storageNodes.isEmpty() )
			throw new IllegalArgumentException( "storageNodes must not be empty" );
		
		this.changer = new ChangerToConstant( storageNodes, tag, expected );
		this.responseTitleOverride = responseTitleOverride;
	}
	
	/**
	 * Unlike the other base constructors, this one does not check for empty nodes; an empty map
	 * makes every node count as affected although nothing is written.
	 */
	public SetTagResponse( final Option<String> title, final Collection<? extends StorageNode> storageNodes, final Map<Tag, String> toChange ) {
		super( title );
		this.changer = new ChangerToMultipleConstant( storageNodes, toChange );
	}
	
	/**
	 * Strategy base that holds the target nodes as given. Subclasses perform the writes and supply
	 * the description and title text.
	 */
	protected abstract static class Changer implements Serializable {
		public final Collection<? extends StorageNode>	storageNodes;
		
		public Changer( final Collection<? extends StorageNode> storageNodes ) {
			this.storageNodes = storageNodes;
		}
		
		abstract StorageNodeChange change( ActivityLog activity );
		
		abstract String getDescription();
		
		/**
		 * Joins the last path segment of each node's library-relative path with commas. For
		 * example, "a/b/one.mp3" and "c/two.mp3" give "one.mp3,two.mp3".
		 */
		public String getFilenames() {
			return Joiner.on( "," ).join( Iterables.transform( storageNodes, new Function<StorageNode, String>() {
				@Override
				public String apply( final StorageNode input ) {
					return FilenameUtils.getName( input.getLibraryRelativePath().getPath() );
				}
				
			} ) );
		}
		
		abstract String getTitle();
	}
	
	/**
	 * Adds the single tag that the constant changer and the function changer share.
	 */
	protected abstract static class IndividualTagChanger extends Changer {
		public final Tag	tag;
		
		public IndividualTagChanger( final Tag tag, final Collection<? extends StorageNode> storageNodes ) {
			super( storageNodes );
			this.tag = tag;
		}
	}
	
	protected static class ChangerToConstant extends IndividualTagChanger {
		public final String	constant;
		
		public ChangerToConstant( final Collection<? extends StorageNode> storageNodes, final Tag tag, final String expected ) {
			super( tag, storageNodes );
			this.constant = expected;
		}
		
		@Override
		public StorageNodeChange change( final ActivityLog activity ) {
			activity.log( DEBUG, "Setting " + tag + " to " + constant );
			// Flushes the log so the "Setting" entry is emitted before the first node is touched.
			activity.flush();
			final Collection<StorageNode> affected = Lists.newArrayList();
			// If a write fails, the earlier nodes stay in affected and the failing node and later
			// ones do not. For nodes A, B and C, a failure on B returns a failed change holding
			// only [A].
			for( final StorageNode storageNode : storageNodes ) {
				try {
					storageNode.setProperty( tag, constant );
					affected.add( storageNode );
					LOG.info( "Set " + tag + " to " + constant + " in " + storageNode.getLibraryRelativePath().getPath() );
				} catch( final StorageNodeStoreException e ) {
					final String msg = "Failed to update " + tag + " in " + storageNode.getLibraryRelativePath().getPath() + " to " + constant + Throwables.rootCauseMessage( e, ": " );
					return StorageNodeChanges.failed( FailedResponseExecution.message( msg, e ), affected, activity );
				} catch( final IOException e ) {
					final String msg = "Failed to update " + tag + " in " + storageNode.getLibraryRelativePath().getPath() + " to " + constant + Throwables.rootCauseMessage( e, ": " );
					return StorageNodeChanges.failed( FailedResponseExecution.message( msg, e ), affected, activity );
				}
			}
			// The whole batch costs 1, however many nodes it covers.
			final SuccessfulResponseExecution exec = SuccessfulResponseExecution.costing( 1 );
			// On this path affected holds every node, because any failure has already returned.
			activity.log( DEBUG, "Set " + tag + " to " + constant + " in " + Joiner.on( "," ).join( Iterables.transform( affected, StorageNodeFunctions.GET_FILENAME ) ) );
			final StorageNodeChange storageNodeChange = StorageNodeChanges.updated( exec, affected, activity );
			return storageNodeChange;
		}
		
		@Override
		String getDescription() {
			return "Set " + tag + " in " + getFilenames() + " to \"" + constant + "\"";
		}
		
		@Override
		String getTitle() {
			return "Set to " + constant;
		}
	}
	
	protected static class ChangerToMultipleConstant extends Changer {
		private final Map<Tag, String>	toChange;
		
		public ChangerToMultipleConstant( final Collection<? extends StorageNode> storageNodes, final Map<Tag, String> toChange ) {
			super( storageNodes );
			this.toChange = toChange;
		}
		
		/**
		 * Renders each map entry as "<tag> to <value>", joined with ", " in the map's iteration
		 * order. For example, two entries give "<tag1> to X, <tag2> to Y".
		 */
		private String getSetMessage() {
			return Joiner.on( ", " ).join( Iterables.transform( toChange.entrySet(), new Function<Map.Entry<Tag, String>, String>() {
				@Override
				public String apply( final Entry<Tag, String> entry ) {
					return entry.getKey() + " to " + entry.getValue();
				}
			} ) );
		}
		
		@Override
		public StorageNodeChange change( final ActivityLog activity ) {
			activity.log( DEBUG, "Setting " + getSetMessage() );
			activity.flush();
			final Collection<StorageNode> affected = Lists.newArrayList();
			for( final StorageNode storageNode : storageNodes ) {
				// Records whether any tag on this node was already written, so a partly written
				// node still counts as affected on failure.
				boolean written = false;
				for( final Entry<Tag, String> tag : toChange.entrySet() ) {
					try {
						storageNode.setProperty( tag.getKey(), tag.getValue() );
						written = true;
						LOG.info( "Set " + tag.getKey() + " to " + tag.getValue() + " in " + storageNode.getLibraryRelativePath().getPath() );
					} catch( final StorageNodeStoreException | IOException e ) {
						final String msg = "Failed to update " + tag.getKey() + " in " + storageNode.getLibraryRelativePath().getPath() + " to " + tag.getValue() + Throwables.rootCauseMessage( e, ": " );
						// Unlike the other changers, this one also logs the failure to the
						// activity at WARN before returning.
						activity.log( WARN, msg );
						// Take node B with tags T1 and T2. If T1 succeeds and T2 fails, B is added
						// to affected. If T1 fails, B is left out.
						if( written )
							affected.add( storageNode );
						return StorageNodeChanges.failed( FailedResponseExecution.message( msg, e ), affected, activity );
					}
				}
				// A node is added once all of its entries are written.
				affected.add( storageNode );
			}
			// Lists all storageNodes, which match affected whenever this line is reached.
			activity.log( DEBUG, "Set " + getSetMessage() + " in " + Joiner.on( "," ).join( Iterables.transform( storageNodes, StorageNodeFunctions.GET_FILENAME ) ) );
			return StorageNodeChanges.updated( SuccessfulResponseExecution.costing( 1 ), affected, activity );
		}
		
		@Override
		String getDescription() {
			return "Set " + getSetMessage() + " in " + getFilenames();
		}
		
		@Override
		String getTitle() {
			return "Set tags";
		}
		
	}
	
	protected static class FunctionChanger extends IndividualTagChanger {
		private final Function<Object, String>	function;
		private final Predicate<StorageNode>	predicate;
		
		public FunctionChanger( final Collection<? extends StorageNode> storageNodes, final Tag tag, final Predicate<StorageNode> predicate, final Function<Object, String> changeFunction ) {
			super( tag, storageNodes );
			this.function = changeFunction;
			this.predicate = predicate;
		}
		
		@Override
		public StorageNodeChange change( final ActivityLog activity ) {
			activity.log( DEBUG, "Setting " + tag );
			final Collection<StorageNode> affected = Lists.newArrayList();
			for( final StorageNode storageNode : storageNodes ) {
				try {
					// Nodes failing the predicate are skipped and left out of affected.
					if( predicate.apply( storageNode ) ) {
						// The current value is read first and passed to the function. A tag that
						// cannot be read ends the whole run through the
						// UnsupportedPropertyRetrievalException handler.
						final String current = storageNode.getProperty( tag );
						final String newVal = function.apply( current );
						StorageNodeChange change;
						try {
							storageNode.setProperty( tag, newVal );
							affected.add( storageNode );
							LOG.info( "Set " + tag + " to " + newVal + " in " + storageNode.getLibraryRelativePath().getPath() );
							// continue skips the return below, so that return is reached only
							// after the store failure has set change.
							continue;
						} catch( final StorageNodeStoreException e ) {
							// Only StorageNodeStoreException is caught here. An IOException from
							// setProperty falls to the outer handler, whose message adds the root
							// cause but not the new value.
							change = failedToSetTag( activity, e, "Failed to update " + tag + " in " + storageNode + " to " + newVal, affected );
						}
						return change;
					}
				} catch( final IOException e ) {
					return failedToSetTag( activity, e, "Failed to update " + tag + " in " + storageNode + Throwables.rootCauseMessage( e, ":" ), affected );
				} catch( final UnsupportedPropertyRetrievalException e ) {
					return failedToSetTag( activity, e, "Failed to update " + tag + " in " + storageNode + " because " + tag + " was not supported", affected );
				}
			}
			// The log lists every node, including those the predicate skipped, not only the
			// affected ones.
			activity.log( DEBUG, "Set " + tag + " using function in " + Joiner.on( "," ).join( Iterables.transform( storageNodes, StorageNodeFunctions.GET_FILENAME ) ) );
			return StorageNodeChanges.updated( SuccessfulResponseExecution.costing( 1 ), affected, activity );
		}
		
		private StorageNodeChange failedToSetTag( final ActivityLog activity, final Exception e, final String message, final Collection<StorageNode> affected ) {
			return StorageNodeChanges.failed( FailedResponseExecution.message( message, e ), affected, activity );
		}
		
		@Override
		String getDescription() {
			// The function is described through its toString, which getTitle also uses.
			return "Set " + tag + " in " + getFilenames() + " to \"" + function.toString() + "\"";
		}
		
		@Override
		String getTitle() {
			return function.toString();
		}
	}
	
	@Override
	public Execution execute( final ActivityLog activityLog, final Platform platform ) {
		// The platform is updated with the change even when it reports a failure, so the nodes
		// written before the failure are still passed on.
		final StorageNodeChange change = changer.change( activityLog );
		return change.updatePlatform( platform );
	}
	
	@Override
	public String getDescription() {
		return changer.getDescription();
	}
	
	@Override
	public URL getImageLocation() {
		return null;
	}
	
	@Override
	public double getProbability() {
		// Every instance reports the same fixed probability.
		return 0.5;
	}
	
	@Override
	public URL getThumbnailLocation() {
		return null;
	}
	
	@Override
	public String getTitle() {
		// An override, when present, takes precedence over the changer's title.
		return responseTitleOverride.or( changer.getTitle() );
	}
}
