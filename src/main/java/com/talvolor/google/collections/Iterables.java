package com.talvolor.google.collections;

import com.talvolor.util.ThreadFactories;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.AbstractIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Iterables
{
    /**
     * Transforms an iterable using a thread pool of the given size.
     * <p/>
     * All source elements are submitted to the pool when iteration starts, and the results are
     * returned in the order the transforms complete, not in the source order.
     * <p/>
     * Note that the executor that is created will be shut down as soon as the iterator has submitted every element.
     */
    public static <T, U> Iterable<U> parallelTransform(Iterable<T> source, Function<T, U> transform, int factor)
    {
        // The pool is created now, even if the result is never iterated. It is shut down once an
        // iterator has submitted every element.
        ExecutorService executorService = Executors.newFixedThreadPool(factor, ThreadFactories.daemonWithNameFormat("parallel-transform-%s"));
        return parallelTransform(source, transform, factor, executorService, true);
    }

    /**
     * Transforms an iterable using the given thread pool.
     * <p/>
     * All source elements are submitted to the pool when iteration starts, and the results are
     * returned in the order the transforms complete, not in the source order.
     * <p/>
     * If shutdownInTheEnd is set, the executor is shut down as soon as the iterator has submitted every element.
     */
    public static <T, U> Iterable<U> parallelTransform(Iterable<T> source, Function<T, U> transform, int factor, ExecutorService executorService, boolean shutdownInTheEnd)
    {
        return doTransformStuf(source, transform, factor, executorService, shutdownInTheEnd);
    }

    /**
     * Submits every source element to the executor and hands out the results in completion order.
     */
    private static <T, U> Iterable<U> doTransformStuf(final Iterable<T> source, final Function<T, U> transform, int factor, final ExecutorService executorService, final boolean shutdownInTheEnd)
    {
        // factor is only validated here. With a caller-supplied executor it does not limit how
        // many transforms run at once.
        Preconditions.checkArgument(factor > 0, "You should really be using strictly positive factors when doing parallel computing");
        return new Iterable<U>()
        {
            @Override
            public Iterator<U> iterator()
            {
                // Each iterator gets its own completion service and source iterator but shares the
                // executor. With shutdownInTheEnd the first iterator to submit its elements shuts the
                // executor down, so the iterable is meant to be iterated once.
                final CompletionService<U> taskCompletionService = new ExecutorCompletionService<U>(executorService);
                final Iterator<T> sourceIterator = source.iterator();
                // Counts tasks submitted but not yet taken.
                final AtomicInteger numReturned = new AtomicInteger(0);
                return new AbstractIterator<U>()
                {
                    @Override
                    protected U computeNext()
                    {
                        // The first call submits every remaining source element on the caller's
                        // thread. Later calls find the source empty and only take results.
                        while (sourceIterator.hasNext())
                        {
                            final T next = sourceIterator.next();
                            Callable<U> scheduledFuture = new Callable<U>()
                            {
                                @Override
                                public U call() throws Exception
                                {
                                    return transform.apply(next);
                                }
                            };
                            taskCompletionService.submit(scheduledFuture);
                            numReturned.incrementAndGet();
                        }
                        // Submitted tasks still run after shutdown, so an iteration abandoned early
                        // does not leave the pool alive.
                        if (shutdownInTheEnd)
                        {
                            executorService.shutdown();
                        }

                        // Ends only when no task is pending; the source is used up by now.
                        if (numReturned.intValue() == 0)
                        {
                            return endOfData();
                        }

                        try
                        {
                            // Blocks until any task finishes, so results come back in completion
                            // order. An exception from the transform is rethrown unchecked.
                            return taskCompletionService.take().get();
                        } catch (InterruptedException e)
                        {
                            throw Throwables.propagate(e);
                        } catch (ExecutionException e)
                        {
                            throw Throwables.propagate(e);
                        } finally
                        {
                            // Runs also when get() fails, so a failed task still counts as taken.
                            numReturned.decrementAndGet();
                        }
                    }
                };
            }
        };
    }

    public static <T> T getOrElse(Iterable<T> iterable, T defaultVal)
    {
        return tryFindAny(iterable).or(defaultVal);
    }

    public static <T> T getOrElse(Iterable<T> iterable, Supplier<T> defaultSupplier)
    {
        // The supplier is only called for an empty iterable and must not return null.
        return tryFindAny(iterable).or(defaultSupplier);
    }

    /**
     * Returns any element of an iterable, using the Iterator.
     */
    private static <T> Optional<T> tryFindAny(Iterable<T> iterable)
    {
        // Yields the first element in iteration order. A null first element throws
        // NullPointerException instead of falling back to the default.
        return com.google.common.collect.Iterables.tryFind(iterable, com.google.common.base.Predicates.alwaysTrue());
    }

    public static <T> Predicate<Iterable<T>> any(final Predicate<T> basePred)
    {
        return new Predicate<Iterable<T>>()
        {
            @Override
            public boolean apply(Iterable<T> iterable)
            {
                // False for an empty iterable.
                return com.google.common.collect.Iterables.any(iterable, basePred);
            }
        };
    }

    public static <T> Predicate<Iterable<T>> all(final Predicate<T> basePred)
    {
        return new Predicate<Iterable<T>>()
        {
            @Override
            public boolean apply(Iterable<T> iterable)
            {
                // True for an empty iterable.
                return com.google.common.collect.Iterables.all(iterable, basePred);
            }
        };
    }

    /**
     * Returns last element of the given list or Optional#absent
     */
    public static <T> Optional<T> tailOptional(Iterable<T> iterable)
    {
        try
        {
            // getLast throws on an empty iterable. An empty iterable and a null last element both
            // give absent.
            return Optional.<T>fromNullable(com.google.common.collect.Iterables.getLast(iterable));
        } catch (NoSuchElementException e)
        {
            return Optional.absent();
        }
    }

    /**
     * Returns first element of the given list or Optional#absent
     */
    public static <T> Optional<T> headOptional(Iterable<T> iterable)
    {
        try
        {
            // getFirst returns the null default for an empty iterable, so empty and a null first
            // element both give absent.
            return Optional.<T>fromNullable(com.google.common.collect.Iterables.getFirst(iterable, null));
        } catch (NoSuchElementException e)
        {
            return Optional.absent();
        }
    }
}
