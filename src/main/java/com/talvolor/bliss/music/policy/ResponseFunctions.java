/*
 * Guava functions that read one property from a Response, or execute it, for use with transform
 * and similar collection utilities; the class has no instances.
 */
package com.talvolor.bliss.music.policy;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.google.common.base.Function;

import java.net.URL;

public class ResponseFunctions {
	
	private ResponseFunctions() {
		
	}
	
    /**
     * Returns the description as it is, including null; description(defaultIfNull) substitutes a
     * value.
     */
    public static final Function<Response,String> DESCRIPTION = new Function<Response, String>() {
                @Override
                public String apply(Response response) {
                    return response.getDescription();
                }
    	
    };

    public static final Function<Response,Double> PROBABILITY = new Function<Response, Double>() {
                @Override
                public Double apply(Response response) {
                    // The double probability is boxed to Double.
                    return response.getProbability();
                }
    };
    public static final Function<Response,String> TITLE = new Function<Response, String>() {
                @Override
                public String apply(Response response) {
                    return response.getTitle();
                }
    };
    public static final Function<Response,String> DESCRIPTOR = new Function<Response, String>() {
                @Override
                public String apply(Response response) {
                    return response.getDescriptor();
                }
    };

    public static final Function<Response,URL> THUMBNAIL_LOCATION = new Function<Response, URL>() {
        @Override
        public URL apply(Response response) {
            return response.getThumbnailLocation();
        }
    };


    public static final Function<Response,URL> IMAGE_LOCATION = new Function<Response, URL>() {
        @Override
        public URL apply(Response response) {
            return response.getImageLocation();
        }
    };

    
    /**
     * Returns defaultIfNull when the description is null, so description("none") maps a null
     * description to "none" and leaves every other description as it is.
     */
    public static final Function<Response,String> description(final String defaultIfNull) {
    	return new Function<Response, String>() {
			@Override
			public String apply(Response response) {
				String description = response.getDescription();
				return description==null?defaultIfNull:description;
			}
    	};
    }
    
    /**
     * Captures the log and platform, and every apply calls execute, so inside a lazy Guava view
     * such as Iterables.transform each iteration runs the responses again; copying the view once
     * avoids repeated side effects.
     */
    public static Function<Response,Execution> execute(final ActivityLog activityLog, final Platform platform) {
        return new Function<Response, Execution>() {
            @Override
            public Execution apply(Response response) {
                return response.execute(activityLog, platform);
            }
        };
    }

}
