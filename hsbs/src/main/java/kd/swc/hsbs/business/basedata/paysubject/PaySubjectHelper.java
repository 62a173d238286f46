/*
 * Static helpers for the pay-subject form: listing enabled fund-receiving organizations, testing
 * whether a payment row has an application scope, and formatting row numbers for error messages.
 */
package kd.swc.hsbs.business.basedata.paysubject;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 支付主体工具类
 */
public class PaySubjectHelper {

    /**
     * 可用的资金（收款）组织id
     */
    public static List<Long> getFiReceiveOrgList() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
        // Both flags must be 1; an organization that receives funds but is disabled is left out.
        QFilter filter = new QFilter("fundreceive", "=", "1");
        filter.and(new QFilter("enable", "=", "1"));
        return Arrays.stream(helper.query("id", new QFilter[] {filter})).map(org -> org.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * 付款信息行是否填写了适用范围
     */
    public static boolean isHaveScope(DynamicObject payOrgRow) {
        return SWCStringUtils.isNotEmpty(payOrgRow.getString("applicationscope"));
    }

    /**
     * 行号按顺序以“、”连接，如 1、3
     */
    public static String getErrorRowStr(Set<Integer> rows) {
        // Sorting is numeric, so {10, 2} gives 2、10 rather than text order.
        return rows.stream().sorted().map(String::valueOf).collect(Collectors.joining("、"));
    }
}
