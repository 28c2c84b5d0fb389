/*
 * Stand-in for the Weex SDK (0.18.0 API): marks a module method that pages may call; alias, when
 * set, is the name pages call it by.
 */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    boolean uiThread() default true;

    String alias() default "_";
}
