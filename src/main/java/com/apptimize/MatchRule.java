/*
 * Declares an empty interface, a type with no methods.
 */
package com.apptimize;

interface MatchRule {
}
