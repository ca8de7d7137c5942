package kd.data.idi.data.attachment;

/**
 * How attachments are recognised: a preset template, a custom template, a recognizer that picks the template,
 * or the external LC platform.
 */
public enum CheckMethodEnum {
    PRESET, CUSTOM, RECOGNIZER, LC
}
