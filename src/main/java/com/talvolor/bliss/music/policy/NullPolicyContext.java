/*
 * Stateless PolicyContext singleton, reachable only through INSTANCE.
 */
package com.talvolor.bliss.music.policy;

public class NullPolicyContext implements PolicyContext {
	
	private NullPolicyContext() {
		
	}

	public static final NullPolicyContext INSTANCE = new NullPolicyContext(); 
	
}
