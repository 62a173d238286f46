/*
 * Save operation plugin for payslip parameters. Inside the save transaction it stores the chosen
 * encryption level in the node's salary parameter map, and deletes the stored secret key when the
 * level is "0". It then asks the hspp service to clear its payslip data. If that service replies
 * "fail", the operation is cancelled. Otherwise it raises a cancel flag in the app cache for every
 * payslip generation record with status "1" and rewrites send and calculation statuses in two
 * tables with direct SQL.
 */
package kd.swc.hsbs.opplugin.web.basedata.salaryparameter;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 薪资条参数-保存
 */
public class SalarySlipParameterSaveOp extends SWCDataBaseOp {
    /**
     * Reply value of clearSalaryByFieldParam that cancels the save.
     */
    private static final String FAIL = "fail";
    /**
     * Encryption level value at which the stored secret key is deleted.
     */
    private static final String NORMAL = "0";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        // 增加自定义参数
        if ("save".equals(operationKey)) {
            // 获取节点id
            OperateOption option = this.getOption();
            // Unlike the other parameter plugins, this has no presence check, so a null or
            // non-numeric id makes parseLong throw and fails the save.
            Long nodeId = Long.parseLong(option.getVariableValue("id"));
            // 获取工资表参数
            Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(nodeId);
            if (null == paramMap) {
                // 没有参数新建
                paramMap = new HashMap<>(16);
            }
            DynamicObject dynamicObject = args.getDataEntities()[0];
            String encryptLevel = dynamicObject.getString("encryptlevelgroup");
            paramMap.put("encryptlevel", encryptLevel);
            // 加密等级为0时清除密钥数据
            if(NORMAL.equals(encryptLevel)){
                // The key is deleted before the parameters are written, so both changes happen in
                // the same transaction.
                clearSecretKey();
            }
            SWCSalaryParameterServiceHelper.setSalaryParam(nodeId, paramMap);
            // 删除查询中的薪资条数据
            deleteHSPPSalarySlipData(args);
        }
    }

    private void clearSecretKey(){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_secretkey");
        // The filter array is empty, so any one secret key record is fetched, and only that one is
        // deleted.
        DynamicObject dynamicObject = helper.queryOne("secretkey,modifytime", new QFilter[]{});
        if (dynamicObject != null){
            helper.deleteOne(dynamicObject);
        }
    }

    private void deleteHSPPSalarySlipData(BeginOperationTransactionArgs args){
        // The reply is cast to String and compared with "fail"; only an exact match cancels.
        String resultString = (String) SWCMServiceUtils.invokeSWCService("hspp", "IHSPPService",
                "clearSalaryByFieldParam", new Object[0]);
        if (resultString.equals(FAIL)){
            args.setCancelOperation(true);
            return;
        }

        // 取消当前正在生成的薪资条任务
        setReleaseCancel();

        //更新薪资条表发送状态及修改时间
        String updateSalarySlipSql = "update T_HSAS_SALARYSLIP set FISSEND = '4' , FMODIFYTIME = ? where FISSEND = '1';";
        // Payslips with send status '1' move to '4' and get the current time as modify time.
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, updateSalarySlipSql, new Object[]{new Date()});

        //更新计算人员表状态
        String updateCalTableSql = "update T_HSAS_CALPERSON_S set FSALARYSTATUS = '5' where FSALARYSTATUS = '4'" ;
        // Calculation persons in salary status '4' move to '5'; no timestamp is set here.
        SWCDbUtil.update(SWCConstants.SWC_ROUETE, updateCalTableSql, new Object[]{});
    }

    private void setReleaseCancel(){
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calsalarysliprecord");
        QFilter filter = new QFilter("salarystatus","=","1");
        // Only the ids of generation records with salarystatus "1" are fetched, since only the id
        // is needed to build the cache keys.
        DynamicObject[] dyobjs = calRecordHelper.query("id", new QFilter[]{filter});

        ISWCAppCache appCache;
        for(DynamicObject dynamicObject : dyobjs){
            Long recordId = dynamicObject.getLong("id");
            // For record id 123 the cache region is "SWC_CAL_SALARY_123" and the key set to true
            // is "isCancel_123"; Locale.ROOT keeps the number formatting the same in every locale.
            appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
            appCache.put(String.format(Locale.ROOT, "isCancel_%s", recordId), true);
        }
    }
}
