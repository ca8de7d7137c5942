package kd.data.idi.engine.ai.service;

import java.util.List;

/**
 * Sensitive-word detection: which of the given keywords the AI service finds in a text.
 */
public interface IKeywordDetect {

    /**
     * The service behind the keyword check.
     */
    static IKeywordDetect getInstance() {
        return new KeywordDetectImpl();
    }

    /**
     * The keywords found in the text; modelId names the detection model (the keyword item's id).
     */
    List<String> detect(String text, String modelId, List<String> keywords);
}
