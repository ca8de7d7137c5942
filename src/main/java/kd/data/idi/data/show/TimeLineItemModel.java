package kd.data.idi.data.show;

/**
 * One entry of a timeline: its text, its position and, for the ends, a flag.
 */
public class TimeLineItemModel extends TextItemModel {

    private int id;

    private TimeLineFlag flag;

    public TimeLineItemModel(String content) {
        super(content);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public TimeLineFlag getFlag() {
        return flag;
    }

    public void setFlag(TimeLineFlag flag) {
        this.flag = flag;
    }
}
