/*
 * Describes one timeline node for display: its state, title, description items, the state of the
 * line after it and its cards. It has only accessors, so callers fill it field by field.
 */
package kd.data.idi.data;

import java.util.List;

/**
 * A node of a timeline. A titleDescrpt item whose data holds "color" is drawn in that colour.
 */
public class TableLineNode {
    /**
     * A node counts as not reached until a caller sets another state; every other field starts
     * null.
     */
    private NodeStatusEnum status = NodeStatusEnum.FUTURE;
    private String title;
    private List<HoverContent> titleDescrpt;
    /**
     * There is no default, so the line state is null unless a caller sets it.
     */
    private NodeLineStatusEnum lineStatus;
    private List<LineCard> cardList;

    public NodeStatusEnum getStatus() {
        return status;
    }

    public void setStatus(NodeStatusEnum status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<HoverContent> getTitleDescrpt() {
        return titleDescrpt;
    }

    public void setTitleDescrpt(List<HoverContent> titleDescrpt) {
        this.titleDescrpt = titleDescrpt;
    }

    public NodeLineStatusEnum getLineStatus() {
        return lineStatus;
    }

    public void setLineStatus(NodeLineStatusEnum lineStatus) {
        this.lineStatus = lineStatus;
    }

    public List<LineCard> getCardList() {
        return cardList;
    }

    public void setCardList(List<LineCard> cardList) {
        this.cardList = cardList;
    }
}
