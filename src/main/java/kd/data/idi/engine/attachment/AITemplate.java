/*
 * Identifies a recognition template by id, number and name, with a custom flag that starts true.
 * AttachmentFieldHelper clears the flag for joint-query templates. The RECOGNIZER parse builds a
 * new instance from the reply's templateId, templateNumber and templateName, and that instance
 * keeps the flag true.
 */
package kd.data.idi.engine.attachment;

/**
 * 识别模板。未显式设置时视为自定义模板。
 */
public class AITemplate {
    private Long id;
    private String number;
    private String name;
    /**
     * Either constructor leaves this true, so a template counts as custom until
     * setCustomTemplate(false) is called.
     */
    private boolean customTemplate = true;

    public AITemplate() {
    }

    /**
     * The name has no setter, so it is fixed here, or it stays null when the no-arg constructor is
     * used.
     */
    public AITemplate(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public boolean isCustomTemplate() {
        return customTemplate;
    }

    public void setCustomTemplate(boolean customTemplate) {
        this.customTemplate = customTemplate;
    }

    @Override
    public String toString() {
        return "AITemplate{" +
                "id=" + id +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", customTemplate=" + customTemplate +
                '}';
    }
}
