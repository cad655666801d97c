/*
 * Wraps a response and reports a fixed probability of 0.0; serialisation swaps in a proxy holding
 * only the wrapped response and rebuilds the wrapper from it on reading.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.music.policy.Response;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class ManualWrappedResponse extends WrappedResponse implements Serializable {
	public ManualWrappedResponse(Response response) {
		super(response);
	}

	public double getProbability() {
		return 0.0;
	}	
	
	/**
	 * Overrides only to call the parent, so the result is the same wrapped response.
	 */
	@Override
	public Response getWrapped() {
		return super.getWrapped();
	}
	
	private static final class ManualWrappedResponseSerialisationProxy extends WrappedResponseSerializationProxy {
	    public ManualWrappedResponseSerialisationProxy(Response response) {
			super(response);
		}
		private Object readResolve() throws ObjectStreamException {
	    	return new ManualWrappedResponse(this.wrapped);
	    }
	}
	
    private Object writeReplace() throws ObjectStreamException {
    	return new ManualWrappedResponseSerialisationProxy(this.getWrapped());
    }
}
