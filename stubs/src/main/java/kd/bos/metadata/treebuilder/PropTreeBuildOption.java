/* Stand-in for the host platform's options of a property tree (PropTreeBuildOption): the defaults only. */
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
}
