/*
 * Handles operations on attendance integration relationship records. It loads the entry rows and
 * item references that AttIntegMapScmNewValidator checks, and registers that validator. After an
 * audit transaction ends, it chains an enable operation onto the same records. For the enable
 * step, it reloads the records by id from hsbs_attintegmapscmnew and invokes the enable operation
 * locally, so audit and enable run as two separate operation calls.
 */
package kd.swc.hsbs.opplugin.web.basedata.attintegnew;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.attintegnew.AttIntegMapScmNewValidator;

/**
 * @Description 考勤集成关系维护
 */
public class AttIntegMapScmNewOp extends SWCDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Each entry entity is added together with its seq field, so the rows of sumentryentity
        // and detailentryentity carry their positions.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("org");
        fieldKeys.add("itemscope");
        fieldKeys.add("sumentryentity");
        fieldKeys.add("detailentryentity");
        fieldKeys.add("sumentryentity.seq");
        fieldKeys.add("detailentryentity.seq");
        fieldKeys.add("sumattitem");
        fieldKeys.add("sumattbizitem");
        fieldKeys.add("detailattitem");
        fieldKeys.add("detailattbizitem");
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AttIntegMapScmNewValidator());
    }

    /**
     * 审核后对单据执行启用操作
     *
     * @param e 参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        boolean isAudit = SWCStringUtils.equals(e.getOperationKey(), "audit");
        if (isAudit) {
            DynamicObject[] dynamicObjects = e.getDataEntities();
            // Returns before building the query when there are no entities to enable.
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                return;
            }

            // Records are re-read from the store by id, selecting only enable. These fresh
            // objects, not the audited in-memory ones, are passed to the enable operation.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attintegmapscmnew");
            DynamicObject[] datas = helper.query("enable", new QFilter[]{
                    new QFilter("id", "in",
                            Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet()))
            });
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");//设置接口调用时不校验权限
            opImpl.localInvokeOperation("enable", datas, operateOption);
        }
    }
}
