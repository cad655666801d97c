/*
 * Forwards every Response call (description, image and thumbnail locations, title, execute,
 * descriptor, canExecute) to one Response given at construction. Subclasses can then override only
 * the calls they change. The nested proxy lets a subclass's serialized form carry just the wrapped
 * delegate.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.response;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.platform.activity.model.Activity;
import com.talvolor.bliss.platform.model.Platform;

import java.io.Serializable;
import java.net.URL;

abstract class WrappedResponse implements Response
{
    /**
     * Serializable holder for the wrapped Response alone, for use by subclasses that write a proxy
     * in place of themselves.
     */
    protected static class WrappedResponseSerializationProxy implements Serializable
    {
        protected final Response wrapped;

        protected WrappedResponseSerializationProxy(final Response wrapped)
        {
            this.wrapped = wrapped;
        }
    }

    private final Response wrapped;

    /**
     * No null check is made, so a null toWrap surfaces as a NullPointerException on the first
     * forwarded call rather than here.
     */
    public WrappedResponse(final Response toWrap)
    {
        wrapped = toWrap;
    }

    public Response getWrapped()
    {
        return wrapped;
    }

    @Override
    public String getDescription()
    {
        return wrapped.getDescription();
    }

    @Override
    public URL getImageLocation()
    {
        return wrapped.getImageLocation();
    }

    @Override
    public URL getThumbnailLocation()
    {
        return wrapped.getThumbnailLocation();
    }

    @Override
    public String getTitle()
    {
        return wrapped.getTitle();
    }

    @Override
    public Execution execute(final Activity containerActivity, final Platform platform)
    {
        return wrapped.execute(containerActivity, platform);
    }

    @Override
    public String getDescriptor()
    {
        return wrapped.getDescriptor();
    }

    @Override
    public String toString()
    {
        // A subclass named X wrapping a response whose toString is "R" prints "X[R]". Nested
        // wrappers nest the brackets in the same way.
        return new StringBuilder(this.getClass().getSimpleName()).append("[").append(wrapped.toString()).append("]")
                .toString();
    }

    @Override
    public boolean canExecute()
    {
        return wrapped.canExecute();
    }
}
