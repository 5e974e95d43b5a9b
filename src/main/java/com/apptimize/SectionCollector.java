/*
 * An ItemCollector fixed to SectionNode as its item class and given the section list.
 */
package com.apptimize;

import java.util.List;

final class SectionCollector extends ItemCollector {
    SectionCollector(ExperimentConfig config, List<SectionNode> sections) {
        super(SectionNode.class, sections);
    }
}
