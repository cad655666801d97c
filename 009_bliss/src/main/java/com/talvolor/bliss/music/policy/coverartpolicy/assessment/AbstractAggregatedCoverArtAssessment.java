/*
 * Base for assessments that hold an array of child assessments and take their name, compliance and
 * descriptions from those children. A node is compliant only if every child is compliant and then
 * its own isCompliantIgnoreChildren, which each subclass supplies, also holds. Visitors are handed
 * down to the children in array order, but the node itself is not visited here, so subclasses that
 * a visitor must see override accept and then call acceptChildren. A nested proxy carries the
 * children array so subclasses can serialise through writeReplace and readResolve.
 */
package com.talvolor.bliss.music.policy.coverartpolicy.assessment;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/** Abstract base class for assessments that combine other assessments. */
abstract class AbstractAggregatedCoverArtAssessment extends DefaultCoverArtAssessment {
    /**
     * Kept in the order given to the constructor; the order decides visiting order and the order
     * of joined names.
     */
    private final CoverArtAssessment[] children;

    public AbstractAggregatedCoverArtAssessment(Iterable<? extends CoverArtAssessment> children){
        // Copies the iterable into an array once, so later changes to the source do not reach this
        // node.
        this((CoverArtAssessment[])Iterables.toArray(children, CoverArtAssessment.class));
    }


    /**
     * Base for subclass proxies; each subclass adds its own fields and a readResolve that rebuilds
     * the real assessment.
     */
    protected static class AbstractAggregatedCoverArtAssessmentSerialisationProxy implements Serializable{
        protected final CoverArtAssessment[] children;

        public AbstractAggregatedCoverArtAssessmentSerialisationProxy(CoverArtAssessment[] children) {
            this.children = children;
        }


    }

    public AbstractAggregatedCoverArtAssessment(CoverArtAssessment ... children) {
        this.children = children;
    }

    @Override
    public void accept(AssessmentVisitor assessmentVisitor) {
        acceptChildren(assessmentVisitor);
    }

    /**
     * Walks every child in array order without visiting this node; with no children the visitor
     * sees nothing.
     */
    protected void acceptChildren(AssessmentVisitor assessmentVisitor) {
        for(final CoverArtAssessment child:children){
            child.accept(assessmentVisitor);
        }
    }

    @Override
    public String getName(){
        // For children named "A" and "B" this gives "A,B"; with no children it falls back to
        // getNameWithNoChildren.
        return hasChildren()?
                Joiner.on(",").join(
                        Iterables.transform(ImmutableList.copyOf(children), new Function<CoverArtAssessment, String>() {
                            @Override
                            public String apply(CoverArtAssessment child) {
                                return child.getName();
                            }
                        })):getNameWithNoChildren();
    }

    protected String getNameWithNoChildren(){
        return super.getName();
    }

    private boolean hasChildren() {
        if(children.length>0){
            return true;
        }
        return false;
    }

    @Override
    public boolean isCompliant() {
        //test childcompliance
        for(final CoverArtAssessment child: children){
            // Stops at the first non-compliant child, so later children are not asked.
            if(!child.isCompliant()){
                return false;
            }
        }
        //if no children noncompliant- check nonchild compliance
        return isCompliantIgnoreChildren();
    }

    public Collection<CoverArtAssessment> getChildren() {
        // The list is a fixed-size view backed by the array, so set calls write through and add or
        // remove calls throw.
        return Arrays.asList(children);
    }

    protected abstract boolean isCompliantIgnoreChildren();

    protected String getChildResultDescriptions() {
        Collection<String> childDescriptions = Collections2.transform(getChildren(),
                new Function<CoverArtAssessment, String>() {
                    @Override
                    public String apply(CoverArtAssessment child) {
                        return child.getDescription();
                    }
                });
        // Null descriptions are dropped instead of printed as "null".
        return Joiner.on(",").skipNulls().join(childDescriptions);
    }

    protected String getUncompliantDetail() {
        Collection<String> descriptions = Collections2.transform(getUncompliantChildren(), new Function<CoverArtAssessment, String>() {
            @Override
            public String apply(CoverArtAssessment child) {
                return child.getDescription();
            }
        });
        // The set removes repeated descriptions, so two children both described as "too small"
        // give "too small" once; set order decides the joined order.
        return Joiner.on(",").skipNulls().join(Sets.newHashSet(descriptions));
    }

    protected Collection<CoverArtAssessment> getUncompliantChildren() {
        // The filter is a live view, so isCompliant is asked again on each child every time the
        // result is iterated or sized.
        Collection<CoverArtAssessment> uncompliantChildren = Collections2.filter(ImmutableList.copyOf(children), new Predicate<CoverArtAssessment>(){
            @Override
            public boolean apply(CoverArtAssessment child) {
                return !child.isCompliant();
            }
        });
                             
        return uncompliantChildren;
    }

    @Override
    public String toString(){
        return new StringBuilder(getClass().getSimpleName()).append(": ").append(getDescription()).append(", children {").append(Joiner.on(",").skipNulls().join(getChildren())).append("}").toString();
    }

    /**
     * Hands the visitor to each child in array order; this node is not visited.
     */
    protected void visitAssessments(AssessmentVisitor visitor){
        for(final CoverArtAssessment child:children){
            child.accept(visitor);
        }
    }
}
