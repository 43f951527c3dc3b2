package com.bbpos.bbdevice001;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses BER-TLV hex into TreeNode lists (tag, length, value, constructed, children) and finds
 * tags in them. A tag that is absent comes back as a node whose value is null.
 */
public class TlvParser {

	public static List<TreeNode> parse(String hex) {
		List<TreeNode> nodes = new ArrayList<TreeNode>();
		if (hex == null) {
			return nodes;
		}
		int i = 0;
		int n = hex.length() / 2 * 2;
		try {
			while (i + 4 <= n) {
				int first = Integer.parseInt(hex.substring(i, i + 2), 16);
				int tagEnd = i + 2;
				if ((first & 0x1f) == 0x1f) {
					while ((Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16) & 0x80) != 0) {
						tagEnd += 2;
					}
					tagEnd += 2;
				}
				String tag = hex.substring(i, tagEnd).toUpperCase();
				int len = Integer.parseInt(hex.substring(tagEnd, tagEnd + 2), 16);
				int valueStart = tagEnd + 2;
				if (len > 0x80) {
					int count = len & 0x7f;
					len = Integer.parseInt(hex.substring(valueStart, valueStart + count * 2), 16);
					valueStart += count * 2;
				} else if (len == 0x80) {
					len = 0;
				}
				int valueEnd = valueStart + len * 2;
				if (valueEnd > n) {
					break;
				}
				TreeNode node = new TreeNode();
				node.tag = tag;
				node.length = len;
				node.value = hex.substring(valueStart, valueEnd);
				node.constructed = (first & 0x20) != 0;
				if (node.constructed) {
					node.children = parse(node.value);
				}
				nodes.add(node);
				i = valueEnd;
			}
		} catch (RuntimeException e) {
			// a truncated or malformed tail ends the list
		}
		return nodes;
	}

	/** The first node with this tag, searched depth first; an empty node when there is none. */
	public static TreeNode find(List<TreeNode> nodes, String tag) {
		TreeNode found = search(nodes, tag);
		return found != null ? found : new TreeNode();
	}

	public static TreeNode findTag(List<TreeNode> nodes, String tag) {
		return find(nodes, tag);
	}

	/**
	 * The node, or null when the tag is absent.
	 */
	public static TreeNode findTlv(List<TreeNode> nodes, String tag) {
		return search(nodes, tag);
	}

	public static TreeNode getTlv(List<TreeNode> nodes, String tag) {
		return find(nodes, tag);
	}

	/**
	 * Top-level tags of a TLV run with their values.
	 */
	public static java.util.Hashtable<String, String> decode(String hex) {
		return BytesToText.toHashtable(parse(hex));
	}

	private static TreeNode search(List<TreeNode> nodes, String tag) {
		if (nodes == null) {
			return null;
		}
		for (TreeNode node : nodes) {
			if (tag.equalsIgnoreCase(node.tag)) {
				return node;
			}
			TreeNode inner = search(node.children, tag);
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}
}
