/*
 * An empty class with no members.
 */
package com.apptimize;

class RuleMatcher {
}
