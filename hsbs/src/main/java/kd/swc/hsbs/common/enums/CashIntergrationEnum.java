/*
 * Lists cash integration modes, each with the string code returned by getCode; one mode is
 * defined.
 */
package kd.swc.hsbs.common.enums;

/**
 * 资金集成方式
 */
public enum CashIntergrationEnum {

    /**
     * 金蝶资金集成
     */
    KINGDEE("kingdee");

    private final String code;

    CashIntergrationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
