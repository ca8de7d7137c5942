/* Stand-in for the host platform's FormTreeBuilder: the property tree of an entity. */
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
	/**
	 * The entity's node, with a node "billhead" holding the head's fields and a node per entry holding the
	 * entry's fields.
	 */
	public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
		TreeNode root = new TreeNode(entityType.getName());
		TreeNode head = new TreeNode("billhead");
		root.addChild(head);
		for (IDataEntityProperty property : entityType.getProperties()) {
			if (property instanceof EntryProp) {
				TreeNode entry = new TreeNode(property.getName());
				for (IDataEntityProperty rowField : ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties()) {
					entry.addChild(new TreeNode(rowField.getName()));
				}
				root.addChild(entry);
			} else if (!(property instanceof DynamicCollectionProperty)) {
				head.addChild(new TreeNode(property.getName()));
			}
		}
		return root;
	}
}
