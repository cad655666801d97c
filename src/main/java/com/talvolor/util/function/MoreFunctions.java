/*
 * Declares seven functional interfaces, Function2 through Function8, each with one apply method
 * that takes that many typed arguments and returns R. Lambdas and method references with more than
 * the two arguments that java.util.function's BiFunction covers can then be given a type.
 */
package com.talvolor.util.function;

public class MoreFunctions {

    /**
     * Arguments arrive in declared order T1 to T8; no default methods such as andThen exist, so
     * composing means wrapping in a new lambda.
     */
    @FunctionalInterface
    public interface Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> {
        R apply(T1 t1,
                T2 t2,
                T3 t3,
                T4 t4,
                T5 t5,
                T6 t6,
                T7 t7,
                T8 t8);
    }

    @FunctionalInterface
    public interface Function7<T1, T2, T3, T4, T5, T6, T7, R> {
        R apply(T1 t1,
                T2 t2,
                T3 t3,
                T4 t4,
                T5 t5,
                T6 t6,
                T7 t7);
    }

    @FunctionalInterface
    public interface Function6<T1, T2, T3, T4, T5, T6, R> {
        R apply(T1 t1,
                T2 t2,
                T3 t3,
                T4 t4,
                T5 t5,
                T6 t6);
    }

    @FunctionalInterface
    public interface Function5<T1, T2, T3, T4, T5, R> {
        R apply(T1 t1,
                T2 t2,
                T3 t3,
                T4 t4,
                T5 t5);
    }

    @FunctionalInterface
    public interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1,
                T2 t2,
                T3 t3,
                T4 t4);
    }

    @FunctionalInterface
    public interface Function3<T1, T2, T3, R> {
        R apply(T1 t1,
                T2 t2,
                T3 t3);
    }

    @FunctionalInterface
    public interface Function2<T1, T2, R> {
        R apply(T1 t1,
                T2 t2);
    }

}
