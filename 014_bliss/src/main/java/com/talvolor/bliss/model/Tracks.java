/*
 * Static helpers that turn storage nodes into Track objects. Existing nodes become LazyLoadTrack
 * instances, while the build and tracks methods make MutablePropertyStorageNode instances from a
 * name, path or property map and wrap them in ImmutableTrack or LazyLoadTrack. Ordering, equality,
 * hashing and string rendering are also kept here. Equals and hashCode look only at a track's set
 * of storage nodes, so Track implementations can delegate to them and stay consistent. Storage
 * read failures are either rethrown unchecked or dropped, depending on the method.
 */
package com.talvolor.bliss.model;

import com.talvolor.bliss.model.impl.ImmutableTrack;
import com.talvolor.bliss.model.impl.LazyLoadTrack;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.talvolor.bliss.platform.storage.StorageNodes;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.talvolor.bliss.platform.storage.impl.MutablePropertyStorageNode;
import com.talvolor.util.Options;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import io.vavr.Value;
import io.vavr.control.Try;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class Tracks
{
   private final static Logger LOG = Logger.getLogger( Tracks.class );
 
   /**
    * Makes a new LazyLoadTrack from only the first storage node of the source and names it
    * "Unknown" when the source has no name; a track with no storage nodes makes iterator().next()
    * throw NoSuchElementException.
    */
   public static final Function<? super Track, ? extends Track> CLONE =  new Function<Track, Track>()
   {
      @Override
      public Track apply( final Track track )
      {
         return new LazyLoadTrack( track.getName().getOrElse( "Unknown" ), track.getStorageNodes().iterator().next() );
      }
   };
   
   /**
    * Returns a lazy Guava view, so each node is converted again on every iteration; an IOException
    * from fromStorageNode surfaces during iteration as an unchecked exception.
    */
   public static Iterable<Track> forStorageNodes( final Iterable<? extends StorageNode> sns )
   {
      return Iterables.transform( sns, new Function<StorageNode, Track>()
      {
         @Override
         public Track apply( final StorageNode storageNode )
         {
            try
            {
               return Tracks.fromStorageNode( storageNode );
            }
            catch ( final IOException e )
            {
               throw Throwables.propagate( e );
            }
         }
      } );
      
   }
   
   public static Ordering<Track> ORDERED_BY_POSITION = new Ordering<Track>()
   {
      @Override
      public int compare( final Track left, final Track right )
      {
         try
         {
            return Options.noneLastComparator().compare( left.getTrackNumber(), right.getTrackNumber() );
         }
         catch ( final Throwable t )
         {
            // If reading either track number throws, the failure is logged and tracks whose
            // number cannot be read are ranked after those whose number can.
            LOG.error( "Failed to find track number to compare", t );
            // Each number is read again to learn which side failed; Boolean.compare puts false
            // before true, so a failing left against a readable right gives compare(true, false) =
            // 1 and left sorts later, while two failures give 0.
            final boolean leftFailed = Try.of( () -> left.getTrackNumber() ).isFailure();
            final boolean rightFailed = Try.of( () -> right.getTrackNumber() ).isFailure();
            return Boolean.compare( leftFailed, rightFailed );
         }
      }
   };
   
   /**
    * Joins each storage node's library-relative path with commas, e.g. two nodes give
    * "a/x.mp3,b/x.mp3"; a track without nodes gives an empty string.
    */
   public static String filePath( final Track track )
   {
      return Joiner.on( "," ).join( Iterables.transform( track.getStorageNodes(), StorageNodeFunctions.GET_LIBRARY_RELATIVE_PATH ) );
   }
   
   /**
    * Existing nodes become a LazyLoadTrack named by the node's TRACK_NAME property; a node that
    * does not exist gives an ImmutableTrack holding just that node and no name, and no property is
    * read from it.
    */
   public static Track fromStorageNode( final StorageNode sn ) throws IOException
   {
      try
      {
         if( sn.exists() )
         {
            return new LazyLoadTrack( sn.getProperty(CommonTags.TRACK_NAME), sn );
         }
         return new ImmutableTrack().setStorageNodes( ImmutableList.of( sn ) );
         
      }
      catch ( final UnsupportedPropertyRetrievalException e )
      {
         // Throwables.propagate passes runtime exceptions through unchanged and wraps checked ones
         // in RuntimeException.
         throw Throwables.propagate( e );
      }
   }
   
   public static Track build( final String s )
   {
      return build( s, ImmutableMap.<Tag, String>of() );
   }
   
   public static Track build( final String s, final Map<Tag, String> properties )
   {
      final MutablePropertyStorageNode sn = buildStorageNodeWithName( s, properties );
      return new ImmutableTrack().setName( s ).setStorageNodes( ImmutableList.<StorageNode>of( sn ) );
   }
   
   /**
    * Each cloneAndSetProperty result is reassigned, so every property is layered onto the node
    * built so far; because the map is applied after TRACK_NAME, a TRACK_NAME entry in properties
    * replaces s on the node but not the track name callers set.
    */
   private static MutablePropertyStorageNode buildStorageNodeWithName( final String s, final Map<Tag, String> properties )
   {
      MutablePropertyStorageNode sn = new MutablePropertyStorageNode( "/", escapeFilename( s ) ).cloneAndSetProperty( CommonTags.TRACK_NAME, s );
      
      for( Map.Entry<Tag, String> entry : properties.entrySet() )
      {
         sn = sn.cloneAndSetProperty( entry.getKey(), entry.getValue() );
      }
      return sn;
   }

   /**
    * Strips every run of characters outside [A-Za-z0-9_], e.g. "Track 01 - Intro!" becomes
    * "Track01Intro"; a name made only of such characters becomes empty.
    */
   private static String escapeFilename( final String s )
   {
      return s.replaceAll( "\\W+", "" );
   }
   
   public static Track build( final String s, final int position, final long duration )
   {
      return build( s, position, duration, ImmutableMap.<Tag, String>of() );
   }

   /**
    * Without a TRACK_NUMBER entry, a copy of the map gains the decimal position (3 becomes "3")
    * and the caller's map is left untouched; with one, the caller's value goes to the node even if
    * it differs from position, which still sets the track's number.
    */
   public static Track build( final String s, final int position, final long duration, final Map<Tag, String> properties )
   {
      Map<Tag, String> propertiesWithTrackNum = null;
      if( !properties.containsKey( CommonTags.TRACK_NUMBER ) )
      {
         propertiesWithTrackNum = new HashMap<Tag, String>( properties );
         propertiesWithTrackNum.put( CommonTags.TRACK_NUMBER, "" + position );
      } else {
         propertiesWithTrackNum = properties;
      }
      MutablePropertyStorageNode sn = buildStorageNodeWithName( s, propertiesWithTrackNum );
      return new ImmutableTrack().setName( s ).setTrackNumber( position ).setDuration( duration ).setStorageNodes( ImmutableList.<StorageNode>of( sn ) );
   }

   /**
    * Uses the given node as is, so unlike the map-based overload nothing is written to it.
    */
   public static Track build( final String s, final int position, final long duration, final StorageNode sn )
   {
      return new ImmutableTrack().setName( s ).setTrackNumber( position ).setDuration( duration ).setStorageNodes( ImmutableList.<StorageNode>of( sn ) );
   }
   
   public static Track build( final String trackName, final StorageNode sn )
   {
      return new LazyLoadTrack( trackName, sn );
   }
   
   public static Track build( final StorageNode sn ) throws IOException,UnsupportedPropertyRetrievalException
   {
      return build( sn.getProperty( CommonTags.TRACK_NAME ), sn );
   }
   
   /**
    * Builds one track per path with every snValues entry applied to its node, then numbers tracks
    * from 1 in stream order, e.g. paths "a", "b", "c" get 1, 2 and 3. Numbers are assigned only as
    * elements are consumed and are written both to each node's TRACK_NUMBER property and to the
    * track; a failing setProperty is rethrown as RuntimeException.
    */
   public static Stream<Track> tracksWithTrackNumbers( final Map<Tag, String> snValues, final String... pathNames )
   {
      final AtomicInteger trackNum = new AtomicInteger( 1 );
      return tracks( msn -> {
         for( final Map.Entry<Tag, String> entry : snValues.entrySet() ) {
            msn = msn.cloneAndSetProperty(  entry.getKey(), entry.getValue() );
         }
         return msn;
      }, pathNames ).map(track -> {
         final int newTrackNum = trackNum.getAndIncrement();
         final Collection<? extends StorageNode> sns = track.getStorageNodes();
         try {
            for( final StorageNode sn : sns ) {
               sn.setProperty(CommonTags.TRACK_NUMBER, newTrackNum+"" );
            }
         }
         catch( final Exception e ) {
            throw new RuntimeException(e);
         }
         return track.setTrackNumber( newTrackNum );
      });
   }
   
   /**
    * Each path name becomes a mutable node through StorageNodes.mutable, passes through snMutator,
    * and is wrapped in a LazyLoadTrack named by getName() of the node's library-relative path.
    */
   public static Stream<Track> tracks( final java.util.function.Function<MutablePropertyStorageNode,MutablePropertyStorageNode> snMutator, final String... pathNames ) {
      return Arrays.stream( pathNames ).map(StorageNodes::mutable ).map(snMutator).map(sn -> build( sn.getLibraryRelativePath().getName(), sn ));
   }
   
   /**
    * Names are five characters drawn from the whole character range, so they can hold any
    * characters and may repeat; a negative quantity makes Stream.limit throw
    * IllegalArgumentException.
    */
   public static Stream<Track> tracks( final java.util.function.Function<MutablePropertyStorageNode,MutablePropertyStorageNode> snMutator, final int quantity ) {
      return tracks( snMutator, Stream.generate(() -> RandomStringUtils.random( 5 ) ).limit( quantity ).toArray( String[]::new ));
   }
   
   /**
    * Two tracks are equal when their storage nodes form the same set, ignoring order, duplicates,
    * name and number; null or non-Track arguments give false.
    */
   public static boolean equals( final Track track, final Object obj )
   {
      if( !( obj instanceof Track ) )
      {
         return false;
      }
      final Track compare = (Track)obj;
      return new EqualsBuilder()
         .append( ImmutableSet.copyOf( track.getStorageNodes() ), ImmutableSet.copyOf( compare.getStorageNodes() ) )
         .isEquals();
   }

   public static int hashCode( final Track track )
   {
      return new HashCodeBuilder()
         .append( ImmutableSet.copyOf( track.getStorageNodes() ) ).toHashCode();
   }

   /**
    * Nodes whose getProperties call fails are skipped silently, so the rendering can list fewer
    * entries than the track has nodes.
    */
   public static String toStringDeep( final Track track )
   {
      return MoreObjects.toStringHelper( track )
         .addValue( track.getName() )
         .add( "storageNodes", track.getStorageNodes().stream().flatMap(sn -> Try.of(() -> sn.getProperties()).map(Object::toString).toJavaStream()).collect(Collectors.joining(", ")))
         .toString();
   }
   
   /**
    * Collects one value per node whose getProperty(tag) succeeds, in node order; failures are
    * dropped, so the result can be empty.
    */
   public static Collection<String> getProperties(final Track t, final Tag tag) {
      return t.getStorageNodes().stream()
            .map(sn -> Try.of(() -> sn.getProperty(tag)))
            .flatMap(Value::toJavaStream).collect(Collectors.toList());
   }

}
