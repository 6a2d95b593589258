/*
 * Declares an empty public class with no fields or methods.
 */
package io.mitenix.cosmos.wizard.box.indicatorgeneration;

public class IndicatorUtils {
}
