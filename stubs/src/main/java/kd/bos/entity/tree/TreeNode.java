/* Stand-in for the host platform's tree node (TreeNode). */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private final String id;
	private List<TreeNode> children;

	public TreeNode(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/** The child nodes, null for a leaf. */
	public List<TreeNode> getChildren() {
		return children;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}
}
