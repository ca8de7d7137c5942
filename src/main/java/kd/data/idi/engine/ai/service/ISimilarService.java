package kd.data.idi.engine.ai.service;

import java.util.List;

/**
 * Text similarity: which texts of a list the AI repeat-expense service finds similar to a text.
 */
public interface ISimilarService {

    /**
     * The service behind the suspected-duplicate check.
     */
    static ISimilarService getInstance() {
        return new SimilarServiceImpl();
    }

    /**
     * The indexes (from 0) in textList of the texts similar to text.
     */
    List<Integer> textSimilar(String text, List<String> textList);
}
