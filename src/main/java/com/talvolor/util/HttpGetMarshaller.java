package com.talvolor.util;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;

/**
 * Implementations may block; InterruptedException lets a waiting caller be interrupted instead.
 */
public interface HttpGetMarshaller {
	
	/**
	 * Executes an http method, blocking until it has been executed
	 * @param hg the http method to execute
	 * @return the result code from executing the method
	 */
	public int blockUntilExecuted(HttpMethod hg) throws HttpException, IOException, InterruptedException; 

}
