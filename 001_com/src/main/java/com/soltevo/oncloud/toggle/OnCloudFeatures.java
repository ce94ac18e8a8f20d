/*
 * Togglz feature enum with one constant that is on by default; isActive asks the feature manager
 * from FeatureContext, so one must be set up first.
 */
package com.soltevo.oncloud.toggle;

import org.togglz.core.Feature;
import org.togglz.core.annotation.EnabledByDefault;
import org.togglz.core.annotation.Label;
import org.togglz.core.context.FeatureContext;

public enum OnCloudFeatures implements Feature {

    @Label("UNUZED FEATURE") @EnabledByDefault
    CHANGE_ME;

    public boolean isActive() {
        return FeatureContext.getFeatureManager().isActive(this);
    }
}
