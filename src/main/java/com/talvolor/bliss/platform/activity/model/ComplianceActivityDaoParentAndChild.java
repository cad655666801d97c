/*
 * Pairs a handle on an updated compliance parent with a handle on its new child, narrowing the
 * parent type that ActivityDaoParentAndChild accepts to compliance DAOs.
 */
package com.talvolor.bliss.platform.activity.model;

import com.talvolor.bliss.platform.activity.Activity;

public class ComplianceActivityDaoParentAndChild<P extends ComplianceActivityDao<? extends ComplianceActivity>, C extends ActivityDao<? extends Activity>> extends ActivityDaoParentAndChild<P,C> {
	public ComplianceActivityDaoParentAndChild(P parent, C child) {
		super(parent, child);
	}
}
