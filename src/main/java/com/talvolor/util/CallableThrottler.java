package com.talvolor.util;

import java.util.concurrent.Callable;

import com.google.common.util.concurrent.RateLimiter;

/**
 * Runs calls no more often than a set rate, across all the threads that share it.
 */
public class CallableThrottler {

	private final RateLimiter rateLimiter;

	private CallableThrottler(RateLimiter rateLimiter) {
		this.rateLimiter = rateLimiter;
	}

	public static CallableThrottler nPerSecond(double n) {
		return new CallableThrottler(RateLimiter.create(n));
	}

	/**
	 * Waits until the rate allows another call, then makes it.
	 */
	public <T> T execute(Callable<T> callable) throws Exception {
		rateLimiter.acquire();
		return callable.call();
	}
}
