/*
 * Drives the audit-family operations on a schedule configuration and keeps the linked
 * "sch_schedule" record's status in line with it. The operation loads the schedule, status and
 * enable fields and checks each record with SchConfigValidator. During the operation's
 * transaction, audit sets enable to "1". After that transaction, the linked schedules are switched
 * on ("1") or off ("0") in a separate new transaction. The ordering matters: the enable value
 * written at audit is what the later filter reads.
 */
package kd.swc.hsbs.opplugin.web.basedata.schedule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.schedule.SchConfigValidator;

/**
 * 排班配置的审核
 *
 */
public class SchConfigAuditOp extends SWCDataBaseOp {
    
	
	private static final String KEY_SCHEDULE = "schedule";
	private static final String SCH_SCHEDULE = "sch_schedule";			// 调度计划
	
	private static final Log logger = LogFactory.getLog(SchConfigAuditOp.class);
	
	/**
	 * Loads these fields so the later hooks can read them: schedule for the linked id, and status
	 * plus enable for the enable filter.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs evt){
		List<String> fieldKeys = evt.getFieldKeys();
		fieldKeys.add(KEY_SCHEDULE);
		fieldKeys.add("status");
		fieldKeys.add("enable");
	}
	
	
	/**
	 * 添加排班配置校验器
	 */
	public void onAddValidators(AddValidatorsEventArgs evt){
		evt.addValidator(new SchConfigValidator());
	}
	
	
	/**
	 * 审核时，将单据的启用状态改为已启用
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
		DynamicObject[] dataEntities = evt.getDataEntities();
		if(dataEntities == null) {
			return;
		}
		String operationKey = evt.getOperationKey();
		if("audit".equals(operationKey))	{
			for(DynamicObject dataEntity : dataEntities) {
				// Written inside the operation's transaction, so it is saved with the audit and
				// already reads "1" when afterExecuteOperationTransaction filters on it.
				dataEntity.set("enable", "1");
			}
		}
	}


	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
		super.afterExecuteOperationTransaction(evt);
		
		// 审核、反审核、启用、禁用操作后需要修改对应调度计划的状态
		String operationKey = evt.getOperationKey();
		DynamicObject[] dataEntities = evt.getDataEntities();
		
		if(dataEntities == null) {
			return;
		}
		Set<String> scheduleIds =new HashSet<>(dataEntities.length);
		// For audit or enable, only records with status "C" and enable "1" contribute their
		// schedule id. For example, enabling a record whose status is "B" leaves its schedule
		// untouched. Every other key takes the schedule id of each record.
		boolean isEnableSch = "audit".equals(operationKey)
								|| "enable".equals(operationKey);
		if(isEnableSch) {
			for(DynamicObject dataEntity : dataEntities){
				if("C".equals(dataEntity.getString("status")) && "1".equals(dataEntity.getString("enable"))){
					scheduleIds.add(dataEntity.getString(KEY_SCHEDULE));
				}
			}
		}else{
			// The set collapses duplicates when several configurations point to the same schedule.
			scheduleIds = Arrays.stream(dataEntities).map(dataEntity->dataEntity.getString(KEY_SCHEDULE))
					.collect(Collectors.toCollection(()->new HashSet<>(16)));
		}
		
		// 在新事务中更新调度计划状态
		TXHandle txHandle = TX.requiresNew();
		// The work runs in its own new transaction. An exception is logged and swallowed, so a
		// failure here does not fail the audit itself.
		try {
			SWCDataServiceHelper helper = new SWCDataServiceHelper(SCH_SCHEDULE);
			DynamicObject[] schDys = helper.query("id, status", new QFilter[] { new QFilter("id", "in", scheduleIds)});
			
			// Operation keys other than audit, enable, unaudit and disable change no status, but
			// the fetched schedules are still saved.
			if(isEnableSch) {
				Arrays.stream(schDys).forEach(schDy -> schDy.set("status", "1"));
			}else if("unaudit".equals(operationKey)||"disable".equals(operationKey)) {
				Arrays.stream(schDys).forEach(schDy -> schDy.set("status", "0"));
			}
			helper.save(schDys);
		}catch(Exception exc) {
			logger.error("调度计划和调度作业禁用/启用异常。", exc);
			return;
		}finally {
			// Closes the handle on both the normal path and the error path.
			txHandle.close();
		}
	}
}
