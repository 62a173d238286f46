/*
 * Supplies SchConfigCreateService with hsas_caltasktpl as the source entity and caltasktpl as the
 * configuration's link field.
 */
package kd.swc.hsbs.business.basedata.schedule.impl;

/**
 * 核算任务模板的调度配置：来源数据为核算任务模板，调度配置按模板字段关联来源
 */
public class CalTaskTplSchConfigImpl {

    /**
     * 来源实体：核算任务模板
     */
    public String getSourceEntity() {
        return "hsas_caltasktpl";
    }

    /**
     * 调度配置上关联来源数据的字段
     */
    public String getSourceField() {
        return "caltasktpl";
    }
}
