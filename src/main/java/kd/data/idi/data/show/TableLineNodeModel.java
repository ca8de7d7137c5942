/*
 * Holds one timeline node as plain state that a renderer reads through the getters: an icon, a
 * title, a list of title descriptions, a list of line cards, and four style maps that each target
 * one wrapper around those parts. The card list and the style maps stay null until their first add
 * call, so a reader must treat null as empty. The description list is instead replaced whole by
 * its setter. Every style add goes through the shared put helper, which creates the map lazily and
 * returns it so the field can be reassigned.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of a vertical timeline (bill flow, courier route): its status icon, title, title
 * descriptions and line cards, with the styles of each part.
 */
public class TableLineNodeModel {

    private IconItemModel imgModel;
    private TextItemModel titleModel;
    /**
     * Replaced as a whole by setTitleDescrptModels, never appended to; the getter returns the very
     * list the caller passed in.
     */
    private List<TextItemModel> titleDescrptModels;
    private List<LineCardModel> lineCardList;
    private Map<String, String> titleDescrptWrapperStyle;
    private Map<String, String> headerWrapperStyle;
    private Map<String, String> lineStatusStyle;
    private Map<String, String> lineCardWrapperStyle;

    public IconItemModel getImgModel() {
        return imgModel;
    }

    public void setImgModel(IconItemModel imgModel) {
        this.imgModel = imgModel;
    }

    public TextItemModel getTitleModel() {
        return titleModel;
    }

    public void setTitleModel(TextItemModel titleModel) {
        this.titleModel = titleModel;
    }

    public List<TextItemModel> getTitleDescrptModels() {
        return titleDescrptModels;
    }

    public void setTitleDescrptModels(List<TextItemModel> titleDescrptModels) {
        this.titleDescrptModels = titleDescrptModels;
    }

    public List<LineCardModel> getLineCardList() {
        return lineCardList;
    }

    /**
     * Appends a line card, creating the list on first use.
     */
    public void addLineCard(LineCardModel lineCard) {
        // Null until the first card is added, so getLineCardList returns null, not an empty list,
        // for a node without cards.
        if (this.lineCardList == null) {
            this.lineCardList = new ArrayList<>();
        }
        this.lineCardList.add(lineCard);
    }

    public Map<String, String> getTitleDescrptWrapperStyle() {
        return titleDescrptWrapperStyle;
    }

    public void addTitleDescrptWrapperStyle(String key, String val) {
        // The result is assigned back because put makes a new map while the field is still null;
        // without the assignment the first entry would be lost.
        titleDescrptWrapperStyle = put(titleDescrptWrapperStyle, key, val);
    }

    public Map<String, String> getHeaderWrapperStyle() {
        return headerWrapperStyle;
    }

    public void addHeaderWrapperStyle(String key, String val) {
        headerWrapperStyle = put(headerWrapperStyle, key, val);
    }

    public Map<String, String> getLineStatusStyle() {
        return lineStatusStyle;
    }

    public void addLineStatusStyle(String key, String val) {
        lineStatusStyle = put(lineStatusStyle, key, val);
    }

    public Map<String, String> getLineCardWrapperStyle() {
        return lineCardWrapperStyle;
    }

    public void addLineCardWrapperStyle(String key, String val) {
        lineCardWrapperStyle = put(lineCardWrapperStyle, key, val);
    }

    /**
     * Puts into the style map, creating it on first use; a repeated key replaces the earlier value.
     */
    private static Map<String, String> put(Map<String, String> style, String key, String val) {
        // Example: adding "color" then "color" again creates the map on the first call and leaves
        // one entry holding the later value.
        Map<String, String> map = style == null ? new HashMap<>() : style;
        map.put(key, val);
        return map;
    }
}
