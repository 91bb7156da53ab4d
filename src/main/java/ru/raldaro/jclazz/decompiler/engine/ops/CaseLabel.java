package ru.raldaro.jclazz.decompiler.engine.ops;

import unnamed.Node;

/**
 * The case and default labels in front of a switch's statement group.
 */
public final class CaseLabel extends Node {

    /** The texts of the labels, such as "case 1:" and "default:". */
    private final String[] labels;

    public CaseLabel(String[] labels) {
        this.labels = labels;
    }

    public String toSource() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < labels.length; i++) {
            // Each label gets the node's indent and its own line, and an empty array gives an
            // empty string.
            buf.append(indent).append(labels[i]).append('\n');
        }
        return buf.toString();
    }
}
