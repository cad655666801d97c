/*
 * Base for responses that decorate another Response: each Response method shown forwards to the
 * wrapped instance, and subclasses override only what they change. It is not Serializable itself;
 * instead it supplies a protected proxy base holding the wrapped response for use in subclasses'
 * serialisation.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;

import java.io.Serializable;
import java.net.URL;

abstract class WrappedResponse implements Response {

    /**
     * Must be non-null, since every forwarding method and toString call it without a check.
     */
    private final Response wrapped;

    // ----------------------------------------------------------------------
    // Public
    // ----------------------------------------------------------------------

    public WrappedResponse(final Response response) {
        this.wrapped = response;
    }

    /**
     * Holds only the wrapped response; a subclass proxy extends it and supplies its own
     * readResolve.
     */
    protected static class WrappedResponseSerializationProxy implements Serializable {

        // ----------------------------------------------------------------------
        // Protected
        // ----------------------------------------------------------------------

        protected final Response wrapped;

        protected WrappedResponseSerializationProxy(final Response wrapped) {
            this.wrapped = wrapped;
        }
    }

    // ----------------------------------------------------------------------
    // Public
    // ----------------------------------------------------------------------

    public Response getWrapped() {
        // Lets callers reach the inner response when they need its concrete type.
        return wrapped;
    }

    // ----------------------------------------------------------------------
    // Implement Response
    // ----------------------------------------------------------------------

    public String getDescription() {
        return wrapped.getDescription();
    }

    public URL getImageLocation() {
        return wrapped.getImageLocation();
    }

    public URL getThumbnailLocation() {
        return wrapped.getThumbnailLocation();
    }

    public String getTitle() {
        return wrapped.getTitle();
    }

    @Override
    public Execution execute(ActivityLog activityLog, Platform platform) {
        // Execution is fully delegated, so the wrapped response's cost, messages and logging come
        // through unchanged.
        return wrapped.execute(activityLog, platform);
    }

    @Override
    public String getDescriptor() {
        return wrapped.getDescriptor();
    }

    @Override
    public String toString() {
        // Gives the concrete subclass's simple name followed by the wrapped response's own text in
        // brackets, so nested wrappers show each layer.
        return getClass().getSimpleName() + "[" + wrapped.toString() + "]";
    }

    @Override
    public boolean canExecute() {
        return wrapped.canExecute();
    }

    @Override
    public boolean requiresConfirmation() {
        return wrapped.requiresConfirmation();
    }
}
