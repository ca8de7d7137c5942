/*
 * Describes one paged block of rows for the panel. Callers set the rows, paging numbers and flags
 * directly. The four style maps are built key by key through the add methods, which all share the
 * private put helper. A style map stays null until its first add, so reading an untouched map
 * gives null rather than an empty map.
 */
package kd.data.idi.data.show;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A paged list of rows (courier routes): the rows, the page size, the page count, the paging
 * flags and the styles of the paging controls.
 */
public class Carousel {

    private List<CardRowModel> items;
    /**
     * Page size and page count are stored as set; nothing here checks them against the number of
     * items.
     */
    private int size;
    private int page;
    /**
     * Each paging flag is set on its own; nothing here derives the flags from size, page or items.
     */
    private boolean hasNext;
    private boolean hasPage;
    private boolean hasPrevious;
    private Map<String, String> nextStyle;
    private Map<String, String> previousStyle;
    private Map<String, String> pageWrapperStyle;
    private Map<String, String> pageNumberStyle;

    public List<CardRowModel> getItems() {
        return items;
    }

    public void setItems(List<CardRowModel> items) {
        this.items = items;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    public boolean isHasPage() {
        return hasPage;
    }

    public void setHasPage(boolean hasPage) {
        this.hasPage = hasPage;
    }

    public boolean isHasPrevious() {
        return hasPrevious;
    }

    public void setHasPrevious(boolean hasPrevious) {
        this.hasPrevious = hasPrevious;
    }

    public Map<String, String> getNextStyle() {
        return nextStyle;
    }

    public void addNextStyle(String key, String val) {
        // The result of put is assigned back because put creates the map when it is still null;
        // without the assignment the first style would be lost.
        nextStyle = put(nextStyle, key, val);
    }

    public Map<String, String> getPreviousStyle() {
        return previousStyle;
    }

    public void addPreviousStyle(String key, String val) {
        previousStyle = put(previousStyle, key, val);
    }

    public Map<String, String> getPageWrapperStyle() {
        return pageWrapperStyle;
    }

    public void addPageWrapperStyle(String key, String val) {
        pageWrapperStyle = put(pageWrapperStyle, key, val);
    }

    public Map<String, String> getPageNumberStyle() {
        return pageNumberStyle;
    }

    public void addPageNumberStyle(String key, String val) {
        pageNumberStyle = put(pageNumberStyle, key, val);
    }

    /**
     * Puts into the style map, creating it on first use; a repeated key replaces the earlier value.
     */
    private static Map<String, String> put(Map<String, String> style, String key, String val) {
        // E.g. adding color=red and then color=blue to a null map leaves one entry, color=blue.
        Map<String, String> map = style == null ? new HashMap<>() : style;
        map.put(key, val);
        return map;
    }
}
