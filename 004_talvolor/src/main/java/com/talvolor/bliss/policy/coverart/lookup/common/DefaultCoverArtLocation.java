/*
 * Base location whose equality, hash code and text all derive from the identifier URI. Two
 * locations of any subclasses with equal identifiers are therefore equal and hash alike. Locations
 * of this kind never report themselves as embedded.
 */
package com.talvolor.bliss.policy.coverart.lookup.common;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public abstract class DefaultCoverArtLocation extends AbstractCoverArtLocation {

    private static final Logger LOG = Logger.getLogger(DefaultCoverArtLocation.class);

    @Override
    public String toString() {
        URI id = getIdentifier();
        // A null identifier logs a warning and yields the class name with a marker instead of
        // throwing.
        if (null != id) {
            return id.toString();
        } else {
            LOG.warn("Identifier was null in " + this.getClass().getSimpleName());
            return this.getClass().getSimpleName() + " [null identifier]";

        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DefaultCoverArtLocation)) {
            return false;
        }

        DefaultCoverArtLocation compare = (DefaultCoverArtLocation) obj;
        // EqualsBuilder treats two null identifiers as equal, which matches hashCode hashing a
        // null identifier consistently.
        return new EqualsBuilder().append(this.getIdentifier(),
                compare.getIdentifier()).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getIdentifier()).toHashCode();
    }

    public String getMimeType() throws IOException {
        return imageFormat().getMimeType();
    }

    @Override
    public boolean isEmbedded() {
        return false;
    }
}
