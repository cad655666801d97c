package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.Activity;

/**
 * The DAO of a parent activity after a child was added, and the DAO of the child.
 */
public class ActivityDaoParentAndChild<P extends ActivityDao<? extends Activity>, C extends ActivityDao<? extends Activity>> {

    private final P parent;
    private final C child;

    public ActivityDaoParentAndChild(P parent, C child) {
        this.parent = parent;
        this.child = child;
    }

    public P parent() {
        return parent;
    }

    public C child() {
        return child;
    }
}
