/*
 * For each test node that configFilter accepts, records every one of its goals against the node's
 * id in the tracker. configFilter is read at every visit, so it must be assigned before the walk.
 */
package com.apptimize;

/** Tracks the goals of each picked variant. */
final class GoalTrackingProcessor extends BaseVisitor {
    private final GoalTracker tracker;
    ConfigFilter configFilter;

    GoalTrackingProcessor(GoalTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void visitNode(Visitable node) {
        if (node instanceof TestNode && node.accept(configFilter)) {
            for (String goal : ((TestNode) node).goals) {
                tracker.track(goal, ((TestNode) node).id);
            }
        }
    }
}
