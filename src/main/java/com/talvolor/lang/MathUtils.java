/*
 * Small numeric helpers: means, small divisors, nearest distance, multiples below a bound and
 * linear rescaling between ranges.
 */
package com.talvolor.lang;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;

import java.util.List;

public class MathUtils {

	public static double mean(Iterable<Double> differenceRatiosIgnoreCase) {
		int count = 0;
		double total = 0;
		for (Double doubleVal : differenceRatiosIgnoreCase) {
			count++;
			total += doubleVal;
		}
		// An empty input gives 0 / 0.0, which is NaN; a null element throws on unboxing.
		return total / count;
	}

	public static double mean(int...operands) {
		int count = 0;
		double total = 0;
		for (int val : operands) {
			count++;
			total += val;
		}
		return total / count;
	}

	public static int[] factors(int operand) {
		if (operand < 1) {
			// Inputs of 2 or less give an empty array.
			return new int[0]; 
		}
		if (operand == 1) 
			return new int[0]; 
		if (operand == 2) 
			return new int[0]; 
		List<Integer> factors = Lists.newArrayList();
		// Only divisors strictly below the square root are collected. For 12 (root about 3.46) the
		// result is [2, 3]; for 16 (root 4) it is [2], because 4 is not below 4.
		for (int i = 2; i < Math.sqrt(operand); i++) {
			if (operand % i == 0) factors.add(i);
		}
		return Ints.toArray(factors);
	}
	
	public static int smallestDistance(final int ref, int[] compare) {
		if (compare.length == 0) {
			throw new IllegalArgumentException("Must supply a populated array to compare");
		}
		// Gives the smallest absolute gap to ref. For ref 10 and [3, 12, 20] the gaps are 7, 2 and
		// 10, so the result is 2.
		return Ordering.natural().min(Iterables.transform(Ints.asList(compare), new Function<Integer,Integer>() {

			@Override
			public Integer apply(Integer value) {
				return Math.abs(ref - value);
			}
		}));
	}

	public static int[] productsUntil(int operand, int upTo) {
		if (0 == operand) {
			return new int[0];
		}
		List<Integer> products = Lists.newArrayList();
		// When operand equals upTo, it is added here, because the loop below stops before reaching
		// upTo. For (5, 5) the result is [5].
		if (operand == upTo) {
			products.add(operand);
		}
		int product = 0;
		// Collects multiples strictly below upTo. For (3, 10) the products are 3, 6 and 9, and the
		// loop stops at 12.
		for (int i = 1; (product = i * operand) < upTo; i++) {
			products.add(product);
		}
		return Ints.toArray(products);
	}

	public static Double factorScore(double score, double oldMin, double oldMax,
			double newMin, double newMax) {
		double oldRange = (oldMax - oldMin);
		double newRange = (newMax - newMin);
		// Maps score linearly from the old range to the new one. For 5 in [0, 10] mapped to [0,
		// 100] the result is 50. An old range of zero gives Infinity or NaN.
		return (((score - oldMin) * newRange) / oldRange) + newMin;
	}

}
