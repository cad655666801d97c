/*
 * Default compliance setters shared by the top-level and descendant compliance DAOs. Each one
 * derives a builder from the current activity through derive(), changes one field, and passes the
 * builder to createNewWithBuilder. The implementing class decides whether that call updates this
 * DAO or returns a new one.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.conceptual.model.ComplianceProgress;
import com.talvolor.bliss.music.conceptual.model.ComplianceState;
import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.lang.Self;

import java.util.List;

interface ComplianceActivityDaoMixin<T extends ComplianceActivity, D extends ComplianceActivityDao<T, D>,
        B extends ComplianceActivityBuilder<T, B>>
        extends
        ComplianceActivityDao<T, D>,
        Self<D>{
    @Override
    default <U extends ComplianceActivity, B2 extends ComplianceActivityBuilder<U, B2>>
    ComplianceActivityDaoParentAndChild<D, DescendentComplianceActivityDaoImpl<U, B2, D>>
    newComplianceChildActivity(B2 builder) {
        U newChildActivity = getActivity().newChildActivity(builder);
        DescendentComplianceActivityDaoImpl<U, B2, D> newChildDao = new DescendentComplianceActivityDaoImpl<>(this.getThis());
        // The child DAO's builder and rootActivity fields are set directly, before
        // notifyChildChanged records the new child in this DAO's activity.
        newChildDao.builder = builder;
        newChildDao.rootActivity = newChildActivity;
        return new ComplianceActivityDaoParentAndChild<>(notifyChildChanged(newChildActivity), newChildDao);
    }

    @Override
    default D setExecution(final Execution execute) {
        return createNewWithBuilder(derive().withExecution(execute));
    }

    /**
     * Supplied by the implementing class; the setters below return whatever instance it returns,
     * so callers should keep using the result.
     */
    D createNewWithBuilder(B newBuilder);

    B derive();

    @Override
    default D setProgress(ComplianceProgress progress) {
        return createNewWithBuilder(derive().withProgress(progress));
    }

    @Override
    default D setEndState(ComplianceState state) {
        return createNewWithBuilder(derive().withEndState(state));
    }

    @Override
    default D setChildren(List<? extends Activity> children) {
        return createNewWithBuilder(derive().withChildren(children));
    }

}
