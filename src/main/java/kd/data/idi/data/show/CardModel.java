package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One card of the inspection panel, one per area: its rows (entity) and, for some checks, a
 * special body (news or timeline name, invoice-image button, courier carousel, bill flow,
 * statistics and indicator tables).
 */
public class CardModel {

    private String id;
    private String title;
    /**
     * "news" or "timeline" for the cards drawn in those layouts.
     */
    private String name;
    private String buttonTitle;
    /**
     * JSON text handed to the button's click.
     */
    private String buttonData;
    private Carousel carousel;
    private BillFlowModel billFlowModel;
    private List<StatisticModel> statisticModelList;
    private List<FasindexModel> fasindexModelList;
    private List<CardRowModel> entity;
    private Map<String, String> cardStyle;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    public String getButtonData() {
        return buttonData;
    }

    public void setButtonData(String buttonData) {
        this.buttonData = buttonData;
    }

    public Carousel getCarousel() {
        return carousel;
    }

    public void setCarousel(Carousel carousel) {
        this.carousel = carousel;
    }

    public BillFlowModel getBillFlowModel() {
        return billFlowModel;
    }

    public void setBillFlowModel(BillFlowModel billFlowModel) {
        this.billFlowModel = billFlowModel;
    }

    public List<StatisticModel> getStatisticModelList() {
        return statisticModelList;
    }

    /**
     * Appends, creating the list on first use.
     */
    public void addStatisticModel(StatisticModel statisticModel) {
        if (this.statisticModelList == null) {
            this.statisticModelList = new ArrayList<>();
        }
        this.statisticModelList.add(statisticModel);
    }

    public List<FasindexModel> getFasindexModelList() {
        return fasindexModelList;
    }

    /**
     * Appends, creating the list on first use.
     */
    public void addFasindexModel(FasindexModel fasindexModel) {
        if (this.fasindexModelList == null) {
            this.fasindexModelList = new ArrayList<>();
        }
        this.fasindexModelList.add(fasindexModel);
    }

    public List<CardRowModel> getEntity() {
        return entity;
    }

    public void setEntity(List<CardRowModel> entity) {
        this.entity = entity;
    }

    public Map<String, String> getCardStyle() {
        return cardStyle;
    }

    /**
     * Creates the map on first use; a repeated key replaces the earlier value.
     */
    public void addCardStyle(String key, String val) {
        if (this.cardStyle == null) {
            this.cardStyle = new HashMap<>();
        }
        this.cardStyle.put(key, val);
    }
}
