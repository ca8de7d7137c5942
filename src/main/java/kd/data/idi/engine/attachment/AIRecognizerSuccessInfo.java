/*
 * Holds the outcome for one recognized attachment: the file name, the AITemplate it matched and
 * two maps of extracted data, with request id, error code and description inherited from
 * AIRecognizerResultBase. AIRecognizerResult.addInfo files these under detailDatas. On the
 * recognizer path their template may be replaced afterwards with the one loaded for the
 * recognizer.
 */
package kd.data.idi.engine.attachment;

import java.util.Map;

public class AIRecognizerSuccessInfo extends AIRecognizerResultBase{
    private String fileName;
    private AITemplate template;
    private Map<String, Object> recognitionDataMap;
    private Map<String, Object> dataDetailMap;

    public AIRecognizerSuccessInfo() {
    }

    public AIRecognizerSuccessInfo(String fileName, AITemplate template, Map<String, Object> recognitionDataMap, Map<String, Object> dataDetailMap) {
        this.fileName = fileName;
        this.template = template;
        this.recognitionDataMap = recognitionDataMap;
        this.dataDetailMap = dataDetailMap;
    }

    /**
     * Passes request id, error code and description to the base constructor and stores the other
     * arguments as given.
     */
    public AIRecognizerSuccessInfo(String requestId, String errorCode, String description, String fileName, AITemplate template, Map<String, Object> recognitionDataMap, Map<String, Object> dataDetailMap) {
        super(requestId, errorCode, description);
        this.fileName = fileName;
        this.template = template;
        this.recognitionDataMap = recognitionDataMap;
        this.dataDetailMap = dataDetailMap;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Map<String, Object> getDataDetailMap() {
        return dataDetailMap;
    }

    public void setDataDetailMap(Map<String, Object> dataDetailMap) {
        this.dataDetailMap = dataDetailMap;
    }

    public Map<String, Object> getRecognitionDataMap() {
        return recognitionDataMap;
    }

    public void setRecognitionDataMap(Map<String, Object> recognitionDataMap) {
        this.recognitionDataMap = recognitionDataMap;
    }

    public AITemplate getTemplate() {
        return template;
    }

    /**
     * Called on the recognizer path to swap in the template, with number and name, that has the
     * same id.
     */
    public void setTemplate(AITemplate template) {
        this.template = template;
    }

    @Override
    public String toString() {
        return "AIRecognizerSuccessInfo{" +
                "fileName='" + fileName + '\'' +
                ", template=" + template +
                ", recognitionDataMap=" + recognitionDataMap +
                ", dataDetailMap=" + dataDetailMap +
                '}';
    }
}
