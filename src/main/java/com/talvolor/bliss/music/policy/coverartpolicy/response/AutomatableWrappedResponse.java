/*
 * Wraps a response and reports a fixed probability of 1.0, whatever the wrapped response is;
 * serialisation swaps in a proxy holding the wrapped response and rebuilds the wrapper from it on
 * reading.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.music.policy.Response;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class AutomatableWrappedResponse extends WrappedResponse implements Serializable {
	
	public AutomatableWrappedResponse(Response response) {
		super(response);
	}

	public double getProbability() {
		return 1.0;
	}
	
	private static final class AutomatableWrappedResponseSerialisationProxy extends WrappedResponseSerializationProxy {
	    public AutomatableWrappedResponseSerialisationProxy(Response response) {
			super(response);
		}
		private Object readResolve() throws ObjectStreamException {
	    	return new AutomatableWrappedResponse(this.wrapped);
	    }
	}
	
    /**
     * Only the wrapped response is written, and readResolve restores an AutomatableWrappedResponse
     * rather than a plain wrapper.
     */
    private Object writeReplace() throws ObjectStreamException {
    	return new AutomatableWrappedResponseSerialisationProxy(this.getWrapped());
    }
}
