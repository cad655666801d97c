package com.talvolor.bliss.music.info;

/**
 * A constraint on the values of a property, which an information source may pass on to its queries.
 */
public interface PropertyConstraints {

    void accept(PropertyConstraintVisitor visitor);
}
