package com.apptimize;

final class ProcessorChain extends PairVisitor {
    ProcessorChain(NodeVisitor first, NodeVisitor second) {
        super(first, second);
    }
}
