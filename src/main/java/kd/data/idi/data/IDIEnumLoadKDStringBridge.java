package kd.data.idi.data;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the arguments of a user text so that an enum constant loads it in the current language when asked.
 */
public class IDIEnumLoadKDStringBridge {
    private final String text;
    private final String key;
    private final String project;

    public IDIEnumLoadKDStringBridge(String text, String key, String project) {
        this.text = text;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, key, project);
    }
}
