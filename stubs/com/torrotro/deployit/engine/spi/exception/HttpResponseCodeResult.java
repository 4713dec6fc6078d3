// Stand-in for the host platform's annotation that names the HTTP status an exception answers with.
package com.torrotro.deployit.engine.spi.exception;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface HttpResponseCodeResult {
    int statusCode();
}
