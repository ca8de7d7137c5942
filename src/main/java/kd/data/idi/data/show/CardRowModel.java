/*
 * Holds the display data for one card row: a row style map, main and secondary text items with
 * their own style maps, a status icon and an optional list of detail items. Each add method
 * creates its map or list the first time it is called. A setter replaces the whole collection with
 * the given reference, so later add calls write into that same map or list. A field that was never
 * set or added to stays null, and its getter returns null.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.data.idi.data.MobileRelationItem;

/**
 * @description 单条卡片consignee及datalist明细卡片数据信息
 */
public class CardRowModel {

    //变色数据样式;data:{color:xxxx,backgroundColor:xxx}
    private Map<String, String> rowStyle;
    /**
     * 发单维度特有数据，datalist维度特有数据，必填
     */
    private List<ItemModel> mainDesc;
    /**
     * 主文样式{json:xxx,align:left/center/justify,lineHeight:bold/500;data: {color:xxxx,backgroundColor:xxx}}
     */
    private Map<String,String> mainStyle;

    /**
     * 共用数据区域,必填
     */
    private List<ItemModel> secondDesc;
    /**
     * 副文样式{json:string,align:left/center/justify,lineHeight:bold/500;data: {color:xxxx,backgroundColor:xxx}}
     */
    private Map<String,String> secondStyle;

    /**
     * 不主动设置，由系统自己进行解析扫描状态，遵照图表规范解析
     */
    private RowItemModel statusIcon;

    /**
     * 发单明细数据，此区域可选，按需添加
     */
    private List<MobileRelationItem> dataList;

    public Map<String, String> getRowStyle() {
        return rowStyle;
    }

    public void setRowStyle(Map<String, String> rowStyle) {
        this.rowStyle = rowStyle;
    }

    /**
     * The HashMap is created only on the first call, so rowStyle stays null until a style is
     * added; adding a key that is already present overwrites the earlier value.
     */
    public void addRowStyle(String key, String val){
        if (this.rowStyle == null){
            this.rowStyle = new HashMap<>();
        }
        this.rowStyle.put(key,val);
    }

    public List<ItemModel> getMainDesc() {
        return mainDesc;
    }

    public void setMainDesc(List<ItemModel> mainDesc) {
        this.mainDesc = mainDesc;
    }

    public List<ItemModel> getSecondDesc() {
        return secondDesc;
    }

    public void setSecondDesc(List<ItemModel> secondDesc) {
        this.secondDesc = secondDesc;
    }

    /**
     * Same lazy-create-then-put rule as addRowStyle, applied to the main text style; if a map was
     * passed to setMainStyle earlier, entries are added into that map.
     */
    public void addMainStyle(String key, String val){
        if (this.mainStyle == null){
            this.mainStyle = new HashMap<>();
        }
        this.mainStyle.put(key,val);
    }

    public Map<String, String> getMainStyle() {
        return mainStyle;
    }

    public void setMainStyle(Map<String, String> mainStyle) {
        this.mainStyle = mainStyle;
    }

    /**
     * Lazily creates the secondary style map and puts the entry into it, overwriting any earlier
     * value under the same key.
     */
    public void addSecondStyle(String key, String val){
        if (this.secondStyle == null){
            this.secondStyle = new HashMap<>();
        }
        this.secondStyle.put(key,val);
    }


    public Map<String, String> getSecondStyle() {
        return secondStyle;
    }

    public void setSecondStyle(Map<String, String> secondStyle) {
        this.secondStyle = secondStyle;
    }

    public RowItemModel getStatusIcon() {
        return statusIcon;
    }

    public void setStatusIcon(RowItemModel statusIcon) {
        this.statusIcon = statusIcon;
    }

    public List<MobileRelationItem> getDataList() {
        return this.dataList;
    }

    public void setDataList(List<MobileRelationItem> dataList) {
        this.dataList = dataList;
    }

    /**
     * The ArrayList is created on the first call; entries are appended in call order, and the same
     * item can be added more than once.
     */
    public void addData(MobileRelationItem data) {
        if (this.dataList == null){
            this.dataList = new ArrayList<>();
        }
        this.dataList.add(data);
    }
}
