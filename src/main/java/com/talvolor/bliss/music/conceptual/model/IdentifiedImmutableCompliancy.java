/*
 * Holds an element, its compliance result and a numeric id, and compares and hashes instances by
 * id alone, apart from also requiring both elements to have the same runtime class. Serialisation
 * never writes this class directly: writeReplace puts a private proxy in the stream, and the
 * proxy's readResolve rebuilds the value through the public constructor.
 */
package com.talvolor.bliss.music.conceptual.model;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Immutable, identified compliance result for a given element
 *
 * @param <T> type
 */
public class IdentifiedImmutableCompliancy<T> implements Compliancy<T>, Serializable {

    private final T element;
    private final Compliance compliance;
    /**
     * The id is a primitive long while the constructor and valueOf take a Long, so passing a null
     * id fails on unboxing with a NullPointerException.
     */
    private final long id;

    /**
     * Constructor
     *
     * @param id      identifier
     * @param key     key
     * @param value   compliance result
     */
    public IdentifiedImmutableCompliancy(Long id, T key, Compliance value) {
        this.id = id;
        this.element = key;
        this.compliance = value;
    }

    private Object writeReplace() throws ObjectStreamException {
        return new IdentifiedImmutableCompliancySerialisationProxy(this);
    }

    private static final class IdentifiedImmutableCompliancySerialisationProxy<T> implements Serializable {

        private final T element;
        private final Compliance compliance;
        private final long id;

        public IdentifiedImmutableCompliancySerialisationProxy(IdentifiedImmutableCompliancy<T> identifiedImmutableCompliancy) {
            this.element = (T) identifiedImmutableCompliancy.element;
            this.compliance = identifiedImmutableCompliancy.compliance;
            this.id = identifiedImmutableCompliancy.id;
        }

        private Object readResolve() throws ObjectStreamException {
            // The long id is boxed back to Long to match the constructor's parameter.
            return new IdentifiedImmutableCompliancy(id, element, compliance);
        }
    }

    @Override
    public Compliance getCompliance() {
        return compliance;
    }

    @Override
    public T getElement() {
        return element;
    }

    public static <T> Compliancy<T> valueOf(Long id, T element, Compliance compliance) {
        return new IdentifiedImmutableCompliancy<T>(id, element, compliance);
    }

    @Override
    public String toString() {
        return "[" + id + "] " + this.element + " is " + this.compliance;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IdentifiedImmutableCompliancy)) {
            return false;
        }
        IdentifiedImmutableCompliancy compare = (IdentifiedImmutableCompliancy) obj;
        // Equal ids are not enough: an element that is an Album on one side and a Track on the
        // other makes the two unequal. Both elements must be non-null, since getClass is called on
        // each.
        if (!compare.element.getClass().equals(this.element.getClass())) {
            return false;
        }
        // Compliance and the element's own value are ignored, so two id-7 compliancies with
        // different results are equal.
        return new EqualsBuilder()
                .append(this.id, compare.id)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, which keeps it consistent with equals, because equal instances
        // always share an id.
        return new HashCodeBuilder().append(this.id).toHashCode();
    }

    @Override
    public long getId() {
        return id;
    }
}
