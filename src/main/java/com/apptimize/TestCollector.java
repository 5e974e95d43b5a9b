/*
 * Specialises ItemCollector to TestNode, passing the tests list through unchanged.
 */
package com.apptimize;

import java.util.List;

final class TestCollector extends ItemCollector {
    TestCollector(ExperimentConfig config, List<TestNode> tests) {
        super(TestNode.class, tests);
    }
}
