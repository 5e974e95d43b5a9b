/*
 * A test node that maps a seed to one of 1000 buckets; visitors reach it through accept.
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/** A test: it picks one of its variants by the bucket that a seed falls in. */
abstract class SelectorNode extends SectionNode {
    static final int BUCKETS = 1000;

    SelectorNode(long id, String name) {
        super(id, name);
    }

    Integer findMatch(String seed) {
        if (seed == null) {
            return null;
        }
        CRC32 crc = new CRC32();
        // Mixing in the node id puts one user into independent buckets for different tests.
        crc.update((seed + ':' + id).getBytes(StandardCharsets.UTF_8));
        // CRC32 gives a value from 0 to 2^32−1, so the remainder runs from 0 to 999 and fits an
        // int; for example, 4000000123 gives bucket 123.
        return (int) (crc.getValue() % BUCKETS);
    }

    @Override
    public boolean accept(NodeVisitor visitor) {
        return visitor.visit(this);
    }
}
