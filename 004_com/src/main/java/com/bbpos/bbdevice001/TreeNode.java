package com.bbpos.bbdevice001;

import java.util.List;

class TreeNode implements Comparable {
	public List<TreeNode> children;
	public String path;
	public String name;
	public String title;
	public boolean selected;

	public int compareByName(TreeNode another) {
		return name.compareToIgnoreCase(another.name);
	}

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
