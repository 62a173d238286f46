/*
 * Data types with the long ids that records reference as datatype, such as 1010 for numeric and
 * 1030 for text, plus a display description.
 */
package kd.swc.hsbs.common.enums;

/**
 * 数据类型
 */
public enum DataTypeEnum {

    NUMBERIC(1010L, "数值"),
    AMOUNT(1020L, "金额"),
    TEXT(1030L, "文本"),
    DATE(1050L, "日期");

    private final long code;

    private final String desc;

    DataTypeEnum(long code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public long getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
