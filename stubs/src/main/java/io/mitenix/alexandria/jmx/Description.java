// Stand-in for the alexandria framework's @Description: the text a JMX client shows for an operation.
package io.mitenix.alexandria.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Description {
	String value();
}
