/*
 * A tree node holding display fields and TLV tag data, ordered by name while ignoring case.
 */
package com.bbpos.bbdevice001;

import java.util.List;

public class TreeNode implements Comparable {
	public List<TreeNode> children;
	public String path;
	public String name;
	public String title;
	public boolean selected;
	// TLV node as TlvParser fills it
	public String tag;
	public String value;
	public int length;
	public boolean constructed;

	public int compareByName(TreeNode another) {
		return name.compareToIgnoreCase(another.name);
	}

	/**
	 * Clears the display fields and the children, but leaves tag, value, length and constructed as
	 * they were.
	 */
	protected void reset() {
		name = null;
		title = null;
		path = null;
		selected = false;
		children = null;
	}

	@Override
	public int compareTo(Object o) {
		return compareByName((TreeNode)o);
	}
}
