package kd.data.idi.engine;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One checked pair: a source bill (and entry row) with the target bill (and entry row) that a
 * rule matched on. An entry index of -1 means the record is not tied to an entry row.
 */
public class BillCheckResult {
	private DynamicObject srcObj;
	private String srcEntryName;
	private int srcEntryIndex = -1;
	private DynamicObject linkObj;
	private String linkEntryName;
	private int linkEntryIndex = -1;

	public DynamicObject getSrcObj() {
		return srcObj;
	}

	public void setSrcObj(DynamicObject srcObj) {
		this.srcObj = srcObj;
	}

	public String getSrcEntryName() {
		return srcEntryName;
	}

	public void setSrcEntryName(String srcEntryName) {
		this.srcEntryName = srcEntryName;
	}

	public int getSrcEntryIndex() {
		return srcEntryIndex;
	}

	public void setSrcEntryIndex(int srcEntryIndex) {
		this.srcEntryIndex = srcEntryIndex;
	}

	public DynamicObject getLinkObj() {
		return linkObj;
	}

	public void setLinkObj(DynamicObject linkObj) {
		this.linkObj = linkObj;
	}

	public String getLinkEntryName() {
		return linkEntryName;
	}

	public void setLinkEntryName(String linkEntryName) {
		this.linkEntryName = linkEntryName;
	}

	public int getLinkEntryIndex() {
		return linkEntryIndex;
	}

	public void setLinkEntryIndex(int linkEntryIndex) {
		this.linkEntryIndex = linkEntryIndex;
	}
}
