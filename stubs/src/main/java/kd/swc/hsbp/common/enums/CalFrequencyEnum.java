package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/** Stand-in for the sibling module's calc frequency types: each with the code used in numbers and its name. */
public enum CalFrequencyEnum {

    DAY("D", "日"),
    WEEK("W", "周"),
    DOUBLEWEEK("DW", "双周"),
    HALFMONTH("HM", "半月"),
    MONTH("M", "月"),
    OTHER("O", "其他");

    private final String code;

    private final Name name;

    CalFrequencyEnum(String code, String name) {
        this.code = code;
        this.name = new Name(name, "CalFrequencyEnum_" + code);
    }

    public String getCode() {
        return code;
    }

    public Name getI18nName() {
        return name;
    }

    /** A name in the language of the request. */
    public static final class Name {

        private final String text;

        private final String key;

        Name(String text, String key) {
            this.text = text;
            this.key = key;
        }

        public String loadKDString() {
            return ResManager.loadKDString(text, key, "swc-hsbp-common");
        }
    }
}
