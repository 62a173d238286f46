package kd.swc.hsbs.business.salaryitem;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬项目数据查询
 */
public class SalaryItemHelper {

    /**
     * 按编码查询已保存的薪酬项目
     *
     * @param numbers 薪酬项目编码
     * @return the stored salary items with those numbers, never null
     */
    public DynamicObject[] getSalaryItemData(Set<String> numbers) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        return helper.query("id,number,status,enable,taxtag,calblock", new QFilter[] {new QFilter("number", "in", numbers)});
    }
}
