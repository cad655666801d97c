/*
 * Runtime-visible integer order for classes; @Inherited makes a subclass carry its superclass's
 * ordering unless it declares its own.
 */
package com.talvolor.bliss.music.policy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface PolicyCommandOrdering {

    int order();
}
