/*
 * Declares an annotation, readable by reflection at run time, with four required string
 * attributes: a short name, a description, an input arity and an output arity.
 */
package edu.welbetor.cs.bdlab.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface OperationMetadata {
  String shortName();

  String description();

  String inputArity();

  String outputArity();
}
