/*
 * Tree node holding children, label and path; nodes sort by name ignoring case, so a null name
 * throws on comparison.
 */
package com.bbpos.bbdevice;

import java.util.List;

final class NamedNode implements Comparable {
    public List<NamedNode> children;
    public boolean hidden;
    public String label;
    public String name;
    public String path;

    @Override
    public final int compareTo(Object o) {
        NamedNode otherNode = (NamedNode) o;
        return this.name.compareToIgnoreCase(otherNode.name);
    }
}
