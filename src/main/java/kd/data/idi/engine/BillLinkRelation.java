package kd.data.idi.engine;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The target bills found for a source bill, or for one row of its entry.
 * <p>
 * {@code srcEntryIndex} is -1 when the relation holds for every row of the source bill.
 * {@code linkEntryIndexList} runs parallel to {@code linkBillObjs}: for each target bill, the
 * rows of {@code linkEntryName} that the relation maps to.
 */
public class BillLinkRelation {
	private DynamicObject srcBillObj;
	private String srcEntryName;
	private int srcEntryIndex = -1;
	private List<DynamicObject> linkBillObjs;
	private String linkEntryName;
	private List<List<Integer>> linkEntryIndexList;

	public DynamicObject getSrcBillObj() {
		return srcBillObj;
	}

	public void setSrcBillObj(DynamicObject srcBillObj) {
		this.srcBillObj = srcBillObj;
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

	public List<DynamicObject> getLinkBillObjs() {
		return linkBillObjs;
	}

	public void setLinkBillObjs(List<DynamicObject> linkBillObjs) {
		this.linkBillObjs = linkBillObjs;
	}

	public String getLinkEntryName() {
		return linkEntryName;
	}

	public void setLinkEntryName(String linkEntryName) {
		this.linkEntryName = linkEntryName;
	}

	public List<List<Integer>> getLinkEntryIndexList() {
		return linkEntryIndexList;
	}

	public void setLinkEntryIndexList(List<List<Integer>> linkEntryIndexList) {
		this.linkEntryIndexList = linkEntryIndexList;
	}
}
