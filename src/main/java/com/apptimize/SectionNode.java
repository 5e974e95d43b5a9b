/*
 * Abstract layer between ComponentNode and test nodes; it passes the id and name up.
 */
package com.apptimize;

/** A component that holds tests. */
abstract class SectionNode extends ComponentNode {
    SectionNode(long id, String name) {
        super(id, name);
    }
}
