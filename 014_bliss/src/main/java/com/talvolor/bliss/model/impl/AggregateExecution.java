/*
 * A composite Execution whose results come from a child iterable. Cost comes from a serializable
 * cost function, sumCosts by default. State is FAILURE if any child failed, the message is built
 * from distinct child messages, and the update comes from the last child. Serialization writes a
 * proxy that keeps only the children, so a deserialized copy always uses sumCosts.
 */
package com.talvolor.bliss.model.impl;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.model.ExecutionPredicates;
import com.talvolor.bliss.model.NullAlbumUpdate;
import com.talvolor.util.Option;
import com.talvolor.util.Optionals;
import com.google.common.base.Joiner;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import io.vavr.collection.List;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.StreamSupport;

public class AggregateExecution<T extends Execution> implements Execution, Serializable

{
   /**
    * Returns the first positive child cost and ignores the rest, e.g. costs 0, 3, 5 give 3; no
    * positive cost gives 0. The intersection cast makes the lambda Serializable, which the Builder
    * requires.
    */
   public final static <T extends Execution> Function<Iterable<T>, Integer> maxOneIfSuccessful()
   {
      return (Function<Iterable<T>, Integer>) (Serializable & Function<Iterable<T>, Integer>) execs -> StreamSupport.stream( execs.spliterator(), false )
         .mapToInt( Execution::getCost )
         .filter( i -> i > 0 )
         .limit( 1 ).sum();
   }

   /**
    * Adds all child costs, e.g. 0, 3, 5 give 8; no children give 0, and an int overflow wraps.
    */
   public final static <T extends Execution> Function<Iterable<T>, Integer> sumCosts()
   {
      return (Function<Iterable<T>, Integer>) (Serializable & Function<Iterable<T>, Integer>) execs -> StreamSupport.stream( execs.spliterator(), false )
         .mapToInt( Execution::getCost )
         .sum();
   }

   /**
    * Stored as given and iterated again on every query, so it must support repeated iteration.
    */
   private final Iterable<T> children;
   private final Function<Iterable<T>, Integer> costCalculator;

   protected AggregateExecution( final Iterable<T> children )
   {
      this( children, sumCosts() );
   }

   private AggregateExecution( final Iterable<T> children, final Function<Iterable<T>, Integer> costCalculator ) {
      this.children = children;
      this.costCalculator = costCalculator;
   }
   /**
    * Java serialization writes the proxy in place of this object, so the cost function is never
    * written.
    */
   private Object writeReplace() throws ObjectStreamException
   {
      return new AggregateExecutionSerialisationProxy<T>( this );
   }
   
   protected static class AggregateExecutionSerialisationProxy<T extends Execution> implements Serializable
   {
      protected final Iterable<T> children;

      public AggregateExecutionSerialisationProxy( final AggregateExecution<T> exec )
      {
         this.children = exec.children;
      }
      /**
       * Rebuilds through the protected constructor, which installs sumCosts.
       */
      private Object readResolve() throws ObjectStreamException {
         return new AggregateExecution<T>( this.children );
      }

   }

   public static <T extends Execution> Builder<T> builder( final Iterable<T> children )
   {
      return new Builder<T>( children, sumCosts() );
   }

   public static class Builder<T extends Execution>
   {
      private Iterable<T> children;
      private Function<Iterable<T>, Integer> costCalculator;

      private Builder( final Iterable<T> children, final Function<Iterable<T>, Integer> costCalculator )
      {
         super();
         this.children = children;
         // A lambda is Serializable only when its target type includes Serializable, hence the
         // casts in maxOneIfSuccessful and sumCosts.
         if( !( costCalculator instanceof Serializable ) ) {
            throw new IllegalArgumentException( "costCalculator must be "+Serializable.class.getSimpleName() );
         }
         this.costCalculator = costCalculator;
      }

      public Builder withCostCalculator( final Function<Iterable<T>, Integer> costCalculator )
      {
         if( !( costCalculator instanceof Serializable ) ) {
            throw new IllegalArgumentException( "costCalculator must be "+Serializable.class.getSimpleName() );
         }
         this.costCalculator = costCalculator;
         return this;
      }

      public AggregateExecution<T> build()
      {
         return new AggregateExecution<T>( children, costCalculator );
      }

   }


   /**
    * Recomputed from the children on each call; nothing is cached.
    */
   @Override
   public int getCost()
   {
      return costCalculator.apply( children );
   }

   @Override
   public Optional<String> getMessage()
   {
      final List<String> messages = getMessages();
      if( messages.isEmpty() )
      {
         return Optional.empty();
      }
      // Null entries, if any, print as "[no message]"; messages "a" and "b" give "a, b".
      return com.google.common.base.Optional.fromNullable( Joiner.on( ", " )
                              .useForNull( "[no message]" )
                              .join( messages ) ).toJavaUtil();
   }

   public List<String> getMessages()
   {
      return distinctMessages( children );
   }
   
   /**
    * Children without a message add nothing, and repeats keep only their first position, e.g. a,
    * b, a gives a, b.
    */
   public static <T extends Execution> List<String> distinctMessages( final Iterable<T> children )
   {
      return List.ofAll( children )
                       .map( Execution::getMessage )
                       .flatMap( Optionals::toCollection )
                       .distinct();
   }
   
   /**
    * Two throwables count as duplicates when their full stack-trace strings are equal, so one
    * failure reported by several children is kept once.
    */
   public static <T extends Execution> List<Throwable> distinctExceptions( final Iterable<T> children )
   {
      return List.ofAll( children )
                  .flatMap( Execution::getException )
                  .distinctBy( ( e1, e2 ) -> Throwables.getStackTraceAsString( e1 ).compareTo( Throwables.getStackTraceAsString( e2 ) ) );
   }

   /**
    * Any child in FAILURE makes the whole FAILURE; every other state, and an empty child list,
    * gives SUCCESS.
    */
   @Override
   public State getState()
   {
      for ( final Execution t : children )
      {
         if ( t.getState().equals( Execution.State.FAILURE ) )
         {
            return Execution.State.FAILURE;
         }
      }
      return Execution.State.SUCCESS;
   }

   /**
    * The aggregate reports no exception of its own; distinctExceptions collects those of the
    * children.
    */
   @Override
   public Option<Throwable> getException()
   {
      return Option.none();
   }

   public static <T extends Execution> AggregateExecution<T> of( final Iterable<T> children )
   {
      return builder( children ).build();
   }

   /**
    * Uses only the last child's update; no children, or a null last child, gives
    * NullAlbumUpdate.INSTANCE.
    */
   @Override
   public AlbumMapper.AlbumUpdate anyUpdate()
   {
      final Iterable<T> resultSet = children;
      final com.google.common.base.Optional<Execution> last = com.google.common.base.Optional.fromNullable( (Execution) Iterables.getLast( resultSet, null ) );
      return ( last.isPresent() ) ? last.get().anyUpdate() : NullAlbumUpdate.INSTANCE;
   }
   
   /**
    * True when at least one child matches ExecutionPredicates.SUCCESS; an empty child list gives
    * false.
    */
   public boolean anySuccessful() {
      return List.ofAll( children ).find( ExecutionPredicates.SUCCESS).isDefined();
   }
   
   public Iterable<T> getChildren() {
      return children;
   }
   
   @Override
   public String toString()
   {
      return MoreObjects.toStringHelper( getClass() )
         .addValue( children )
         .toString();
   }

}
