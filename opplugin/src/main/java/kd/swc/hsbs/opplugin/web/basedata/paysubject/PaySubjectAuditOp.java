/*
 * Audit operation plugin for pay subjects. It first asks the framework to load the lifecycle dates
 * and legal entity. During the audit transaction it then filters the audited records and sends the
 * survivors in one microservice call that links them to their legal entities. A failure in that
 * call is turned into a business exception, so the audit fails with it.
 */
package kd.swc.hsbs.opplugin.web.basedata.paysubject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class PaySubjectAuditOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // invokeService reads bsed, bsled and lawentity, so they must be in the loaded properties
        // or those reads would have no data.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("boid");
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("lawentity");
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        // 获取当前操作
        String opKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the audit key triggers the service call; any other operation routed through this
        // plugin does nothing here.
        if ("audit".equals(opKey)) {
            try {
                invokeService(dataEntities);
            } catch (Exception excep) {
                // The ErrorCode has an empty code and carries the original message, so the user
                // sees the service's own error text.
                throw new KDBizException(excep, new ErrorCode("", excep.getMessage()));
            }
        }
    }

    /**
     * 调用微服务关联法定主体
     */
    private void invokeService(DynamicObject[] dataEntities) {
        Date dateNow = new Date();
        List<DynamicObject> dataEntityAuditList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            // A zero id means the record has no legal entity, and the record is skipped below.
            Long newOrgId = dataEntity.getLong("lawentity.id");
            // 1.过滤日期，仅处理生命周期内生效的支付主体
            // 2.将法定主体存在的，支付主体
            if (newOrgId != 0L && SWCDateTimeUtils.isCover(dateNow, dataEntity.getDate("bsed"), dataEntity.getDate("bsled"))){
                dataEntityAuditList.add(dataEntity);
            }
        }
        // The remote call is made at most once per batch, with all qualifying records, and is
        // skipped entirely when none qualified.
        if (!dataEntityAuditList.isEmpty()) {
            SWCMServiceUtils.invokeBizService("hrmp","hbss", "IHBSSService", "relLawEntity",
                    new Object[]{"hsbs_paysubject", "audit", dataEntityAuditList.toArray(new DynamicObject[0])});
        }

    }
}
