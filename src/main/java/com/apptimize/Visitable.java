/*
 * Tree node that accepts a visitor and exposes its child nodes.
 */
package com.apptimize;

import java.util.List;

public interface Visitable {
    public boolean accept(NodeVisitor visitor);
    public List<Visitable> getChildren();
}
