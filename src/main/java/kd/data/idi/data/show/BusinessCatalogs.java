package kd.data.idi.data.show;

import kd.bos.dataentity.resource.ResManager;

/**
 * The business-info catalogs that a news check can show for a company. Each has the keyword that
 * the scheme stores, the field name that the business-info server answers with (and that
 * Company declares), and the caption shown in the company row's popover.
 */
public enum BusinessCatalogs {

    STATE("state", "state", "经营状态", "BusinessCatalogs_0"),
    LEGAL_PERSON("legalperson", "legalPerson", "法定代表人", "BusinessCatalogs_1"),
    REGIST_CAPITAL("registcapital", "registCapital", "注册资本", "BusinessCatalogs_2"),
    ESTABLISH_DATE("establishdate", "establishDate", "成立日期", "BusinessCatalogs_3"),
    ADDRESS("address", "address", "注册地址", "BusinessCatalogs_4");

    private final String keyWord;
    private final String fieldName;
    private final String caption;
    private final String captionKey;

    BusinessCatalogs(String keyWord, String fieldName, String caption, String captionKey) {
        this.keyWord = keyWord;
        this.fieldName = fieldName;
        this.caption = caption;
        this.captionKey = captionKey;
    }

    /**
     * The catalog of a keyword (case-insensitive). An unknown keyword throws
     * IllegalArgumentException.
     */
    public static BusinessCatalogs convertFromKeyWord(String keyWord) {
        for (BusinessCatalogs catalog : values()) {
            if (catalog.keyWord.equalsIgnoreCase(keyWord)) {
                return catalog;
            }
        }
        throw new IllegalArgumentException("unknown business catalog: " + keyWord);
    }

    /**
     * The field name of a keyword's catalog: the catalog requested from the business-info server
     * and the Company field that holds its value.
     */
    public static String newsCatalogChange(String keyWord) {
        return convertFromKeyWord(keyWord).fieldName;
    }

    public String getCaption() {
        return ResManager.loadKDString(caption, captionKey, "data-idi-core");
    }
}
