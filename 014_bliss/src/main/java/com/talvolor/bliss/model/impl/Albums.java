/*
 * Static helpers over albums and their storage nodes. They choose which disc-number tags to
 * accept, sort an album's tracks by number, map nodes to library roots and remove nodes from an
 * album. Each method works only on the album or nodes passed in and keeps no state.
 */
package com.talvolor.bliss.model.impl;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Track;
import com.talvolor.bliss.platform.storage.CommonTags;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.talvolor.google.base.OptionalPredicates;
import com.talvolor.google.collections.StringPredicates;
import com.talvolor.util.FileFunctions;
import com.talvolor.util.Option;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import io.vavr.API;
import io.vavr.Tuple2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;

public class Albums
{
   private static final Logger LOG = Logger.getLogger( Albums.class );
   
   /**
    * Example: nodes tagged (track 1, disc 1), (track 1, disc 2) and (track 2, disc 3) put two
    * nodes under track 1, so discs 1 and 2 are blacklisted and the result is {"3"}. Nodes lacking
    * a track number all share the absent key, so two such nodes blacklist their disc numbers as
    * well.
    */
   @SuppressWarnings("null")
   public static Set<String> getDiscNumbers( final Collection<? extends StorageNode> sources )
   {
      
      // Group storage nodes by track number. Multiple tracks can have the same track number if they are on multiple discs.
      final HashMultimap<@Nullable Optional<String>, StorageNode> trackNumberToSn = sources.stream()
         .map( sn -> API.Tuple( StorageNodeFunctions.<String>optionalProperty( CommonTags.TRACK_NUMBER ).apply( sn ), sn ) )
         .collect( Multimaps.toMultimap( Tuple2::_1, Tuple2::_2, HashMultimap::create ) );
      
      // if any of the track numbers are not unique, take this as an indicator that the disc numbers of those tracks should be ignored
      final Set<Map.Entry<Optional<String>, Collection<StorageNode>>> entries = trackNumberToSn.asMap().entrySet();
      final Set<String> discnumberBlackList = new HashSet<String>();
      for ( final Map.Entry<Optional<String>, Collection<StorageNode>> entry : entries )
      {
         // The multimap is a HashMultimap, so equal nodes collapse and only two or more distinct
         // nodes under one key count as a conflict.
         if ( entry.getValue().size() > 1 )
         {
            // Disc numbers are gathered from every node in the conflicting group; nodes without a
            // disc tag add nothing.
            final Set<String> discnumbersFromConflictingTracks = entry.getValue().stream().flatMap( sn -> StorageNodeFunctions.<String>optionalProperty( CommonTags.DISC_NUMBER ).apply( sn ).asSet().stream() ).collect( Collectors.toSet() );
            discnumberBlackList.addAll( discnumbersFromConflictingTracks );         
         }
      }
      
      // Get the set of all disc numbers. Remove the ones detected to be invalid
      final Set<String> diskNumbers = sources.stream()
         .map( sn -> StorageNodeFunctions.<String>optionalProperty( CommonTags.DISC_NUMBER ).apply( sn ) )
         .filter( OptionalPredicates.IS_PRESENT )
         .filter( Predicates.notNull() )
         .map( Optional::get )
         .filter( StringPredicates.nonBlankString() )
         .filter(candidate -> !discnumberBlackList.contains( candidate ))
         .collect( Collectors.toSet() );
         
      // The returned set is unordered, holds no blank values, and is empty when every disc number
      // was missing, blank or blacklisted.
      return diskNumbers;
   }
   
   /**
    * Returns a copy of the album's tracks sorted by ascending track number; Guava's sortedCopy is
    * stable, so tracks with equal numbers keep their album order.
    */
   public static Iterable<Track> getTracksOrdered(final Album album) throws InterruptedException {                            
      return Ordering.from( new Comparator<Track>() {                           
           @Override                                                                   
           public int compare( final Track o1, final Track o2 )                        
           {                                                                           
              Option<Integer> o1TrackNumberOption;                            
              try                                                                  
              {                                                                    
                 o1TrackNumberOption = o1.getTrackNumber();                        
              }                                                                    
              catch ( final IOException e )                                            
              {                                                                    
                 // A read failure is logged and the track is treated as having no number.
                 LOG.error( e );                                                   
                 o1TrackNumberOption = Option.none();                                 
              }                                                                    
              Option<Integer> o2TrackNumberOption;                            
              try                                                                  
              {                                                                    
                 o2TrackNumberOption = o2.getTrackNumber();                        
              }                                                                    
              catch ( final IOException e )                                            
              {                                                                    
                 LOG.error( e );                                                   
                 o2TrackNumberOption = Option.none();                                 
              }                                                                    
              // Missing numbers become Integer.MAX_VALUE so those tracks go last, e.g. 3 against a
              // missing number gives 3 - 2147483647, a negative result that puts 3 first.
              final int o1TrackNumber = o1TrackNumberOption.populated() ? o1TrackNumberOption.get() : Integer.MAX_VALUE;    
              final int o2TrackNumber = o2TrackNumberOption.populated() ? o2TrackNumberOption.get() : Integer.MAX_VALUE;    
              return o1TrackNumber - o2TrackNumber;                                
           }                                                                       
        } ).sortedCopy( album.getTracks() );                                 
     }
   
   /**
    * Both transforms are lazy views that give one path per album storage node, duplicates
    * included, recomputed on each iteration.
    */
   public static Iterable<Path> getMusicLibraryRoots(final Album album)
   {
      final Iterable<File> libraryPaths = Iterables.transform( album.getStorageNodes(),
         StorageNodeFunctions.GET_LIBRARY_PATH );
      return Iterables.transform( libraryPaths, FileFunctions.TO_PATH );
   }
   
   /**
    * Keeps each album node not equal to any element of toRemove, passes the result to
    * setStorageNodes and returns what that call returns. Collecting into a Set drops duplicate
    * nodes and loses the original order.
    */
   public static Album removeStorageNodes( final Album album, final Iterable<StorageNode> toRemove)
   {
      final Collection<? extends StorageNode> sns = album.getStorageNodes();
      final Set<? extends StorageNode> newSns = sns.stream().filter( sn -> !Iterables.contains( toRemove, sn ) ).collect( Collectors.toSet() );
      final Album newAlbum = album.setStorageNodes( newSns );
      return newAlbum;
      
   }
}
