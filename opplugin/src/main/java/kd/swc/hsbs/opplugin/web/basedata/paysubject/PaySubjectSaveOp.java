/*
 * Before the operation's transaction runs, this plugin requests extra fields for loading,
 * registers two validators and adjusts the entities in beforeExecuteOperationTransaction. For the
 * confirmchange key, the entities and their boid values first go to PaySubjectLawHelper. Any
 * exception there is sent to dealWithErrorMsg, which cancels the operation and ends the method.
 * After that, every pay-org row marked default has its scope and multi-select fields set to null.
 * The fields read or cleared here are the ones requested in onPreparePropertys.
 */
package kd.swc.hsbs.opplugin.web.basedata.paysubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.swc.hsbp.business.paysubject.PaySubjectLawHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.paysubject.PaySubjectPayOrgValidator;
import kd.swc.hsbs.opplugin.validator.basedata.paysubject.PaySubjectSaveValidator;

/**
 * 支付主体-保存
 */
public class PaySubjectSaveOp extends SWCDataBaseOp {
    /**
     * Header field keys, each added to the loaded properties below.
     */
    private static final String LAW_ENTITY = "lawentity";
    private static final String CASHINTERGRATION = "cashintergration";


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the pay-org entry fields cleared below, plus the ids, dates and legal entity used
        // when confirming a change.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("payorgent.applicationscope");
        fieldKeys.add("payorgent.salaryitemmul");
        fieldKeys.add("payorgent.paymethodmul");
        fieldKeys.add("payorgent.currencymul");
        fieldKeys.add("payorgent.bankpurposemul");
        fieldKeys.add("payorgent.agentpayorg");
        fieldKeys.add("payorgent.isdefault");
        fieldKeys.add("payorgent.agentpayaccount");
        fieldKeys.add("payorgent.agentpaybank");
        fieldKeys.add("payorgent.seq");
        fieldKeys.add(CASHINTERGRATION);
        fieldKeys.add(LAW_ENTITY);
        // boid is read by invokeService; bsed and bsled are loaded alongside it.
        fieldKeys.add("boid");
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // super.onAddValidators is not called, so these two are the only checks this class adds.
        e.addValidator(new PaySubjectSaveValidator());
        e.addValidator(new PaySubjectPayOrgValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        // 获取当前操作
        String opKey = e.getOperationKey();
        // The same array goes to the helper and to the clearing loop, so both steps act on the
        // same entity objects.
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only confirmchange links the legal entity. A failure cancels the operation and returns
        // before the default rows are cleared.
        if ("confirmchange".equals(opKey)) {
            try {
                invokeService(dataEntities);
            } catch (Exception excep) {
                // The exception text follows a fixed prefix and fills the %s slot of the localized
                // failure message.
                dealWithErrorMsg(opKey, e, "EnterpriseRelCorporateOrgOp exception:" + excep.getMessage());
                return;
            }
        }

        // 当行为默认时，默认适用范围为空白
        for (DynamicObject ent : dataEntities) {
            // This loop runs for every operation key, not only confirmchange. For example, rows
            // [default, not default] null five fields of the first row and leave the second row
            // untouched.
            DynamicObjectCollection payorgents = ent.getDynamicObjectCollection("payorgent");
            for (DynamicObject payorgentInfo : payorgents) {
                boolean isDefault = payorgentInfo.getBoolean("isdefault");
                if (isDefault){
                    payorgentInfo.set("applicationscope",null);
                    payorgentInfo.set("salaryitemmul",null);
                    payorgentInfo.set("paymethodmul",null);
                    payorgentInfo.set("currencymul",null);
                    payorgentInfo.set("bankpurposemul",null);
                }
            }
        }


    }

    /**
     * 关联法定主体
     */
    private void invokeService(DynamicObject[] dataEntities) {
        // One boid per entity, in input order, is passed with the entities to the helper.
        List<Long> ids = new ArrayList<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            // ids.get(i) is the boid of dataEntities[i].
            ids.add(dataEntity.getLong("boid"));
        }
        PaySubjectLawHelper.relLawEntity(dataEntities, ids);
    }

    /**
     * Always cancels the operation and marks it failed. The localized message is set only for
     * confirmchange, the only key that calls this.
     */
    private void dealWithErrorMsg(String opKey, BeforeOperationArgs args, String msg) {
        if ("confirmchange".equals(opKey)) {
            // Locale.ROOT is used so the formatting does not depend on the server's default
            // locale.
            String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("支付主体确认变更操作失败！[%s]", "PaySubjectCorporateOrgOp_0", "swc-hsbs-opplugin", new Object[0]), msg);
            this.operationResult.setMessage(errorMsg);
        }
        this.operationResult.setShowMessage(true);
        this.operationResult.setSuccess(false);
        args.setCancel(true);
    }

}
