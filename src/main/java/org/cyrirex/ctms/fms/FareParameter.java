/*
 * Declares an empty class in this package, with no fields or methods.
 */
package org.cyrirex.ctms.fms;

public class FareParameter {
}
