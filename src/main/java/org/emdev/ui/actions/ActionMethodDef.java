/*
 * One pair of an action id and a method name. The empty target list allows it only as a member of
 * other annotations, such as ActionTarget.
 */
package org.emdev.ui.actions;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface ActionMethodDef {

	int id();

	String method();
}
