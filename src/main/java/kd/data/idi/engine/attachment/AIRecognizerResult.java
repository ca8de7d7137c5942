/*
 * Aggregates recognition outcomes as a list of success entries and a list of error entries. Both
 * lists stay null until the first add creates them. addInfo routes one outcome by its runtime
 * type: a success or error entry goes to its list, and any other AIRecognizerResultBase is treated
 * as a nested AIRecognizerResult whose non-empty lists are merged in.
 */
package kd.data.idi.engine.attachment;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.CollectionUtils;

public class AIRecognizerResult extends AIRecognizerResultBase{
    private List<AIRecognizerSuccessInfo> detailDatas;
    private List<AIRecognizerErrorInfo> errorInfos;

    public AIRecognizerResult() {
    }

    /**
     * Returns null, not an empty list, when nothing has been added, so callers check for null as
     * recognizer does.
     */
    public List<AIRecognizerSuccessInfo> getDetailDatas() {
        return detailDatas;
    }

    public void setDetailDatas(List<AIRecognizerSuccessInfo> detailDatas) {
        this.detailDatas = detailDatas;
    }

    public List<AIRecognizerErrorInfo> getErrorInfos() {
        return errorInfos;
    }

    public void setErrorInfos(List<AIRecognizerErrorInfo> errorInfos) {
        this.errorInfos = errorInfos;
    }

    public void addSuccessInfo(AIRecognizerSuccessInfo info) {
        if(this.detailDatas==null){
            this.detailDatas = new ArrayList<>(10);
        }
        this.detailDatas.add(info);
    }

    public void addErrorInfo(AIRecognizerErrorInfo info) {
        if(this.errorInfos==null){
            this.errorInfos = new ArrayList<>(10);
        }
        this.errorInfos.add(info);
    }

    public void addSuccessInfoList(List<AIRecognizerSuccessInfo> infoList) {
        if(this.detailDatas==null){
            this.detailDatas = new ArrayList<>(10);
        }
        this.detailDatas.addAll(infoList);
    }

    public void addErrorInfoList(List<AIRecognizerErrorInfo> infoList) {
        if(this.errorInfos==null){
            this.errorInfos = new ArrayList<>(10);
        }
        this.errorInfos.addAll(infoList);
    }

    /**
     * For example, merging a nested result with two successes and no errors appends both successes
     * and leaves errorInfos unchanged, still null if it was null.
     */
    public void addInfo(AIRecognizerResultBase info) {
        if(info instanceof AIRecognizerSuccessInfo){
            this.addSuccessInfo((AIRecognizerSuccessInfo) info);
        }else if(info instanceof AIRecognizerErrorInfo){
            this.addErrorInfo((AIRecognizerErrorInfo) info);
        }else{
            AIRecognizerResult mergeResult = (AIRecognizerResult)info;
            if(CollectionUtils.isNotEmpty(mergeResult.getDetailDatas())){
                this.addSuccessInfoList(mergeResult.getDetailDatas());
            }
            if(CollectionUtils.isNotEmpty(mergeResult.getErrorInfos())){
                this.addErrorInfoList(mergeResult.getErrorInfos());
            }
        }
    }

    @Override
    public String toString() {
        return "AIRecognizerResult{" +
                "detailDatas=" + detailDatas +
                ", errorInfos=" + errorInfos +
                '}';
    }


}
