package kd.data.idi.data.show;

import java.util.HashMap;
import java.util.Map;

/**
 * An icon, named by its image file (e.g. "agree_13_13.png"); imageStyle styles the image inside
 * the item.
 */
public class IconItemModel extends ItemModel {

    private String iconName;

    private Map<String, String> imageStyle;

    public IconItemModel(String iconName) {
        this.iconName = iconName;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public Map<String, String> getImageStyle() {
        return imageStyle;
    }

    /**
     * Creates the map on first use; a repeated key replaces the earlier value.
     */
    public void addImageStyle(String key, String val) {
        if (this.imageStyle == null) {
            this.imageStyle = new HashMap<>();
        }
        this.imageStyle.put(key, val);
    }
}
