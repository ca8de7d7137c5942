package kd.data.idi.data.show;

/**
 * The status icon of a card row (CardRowModel.statusIcon); nothing sets one yet.
 */
public class RowItemModel extends ItemModel {
}
