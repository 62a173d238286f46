/*
 * After schedule configurations are deleted, this removes the "sch_schedule" records they
 * referenced and those schedules' "sch_job" records. It first collects the schedule ids, then
 * reads each schedule's job.id, then deletes the schedules and the jobs in one new transaction.
 * Any exception is logged and not rethrown.
 */
package kd.swc.hsbs.opplugin.web.basedata.schedule;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

/**
 * 排班配置的删除操作
 *
 */
public class SchConfigDeleteOp extends SWCDataBaseOp
{
	
	
    private static final Log logger = LogFactory.getLog(SchConfigDeleteOp.class);
	private static final String KEY_SCHEDULE = "schedule";
	
	/**
	 * 加字段
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs evt) {
		List<String> fieldKeys = evt.getFieldKeys();
		fieldKeys.add(KEY_SCHEDULE);
		fieldKeys.add("enable");
	}
	
	
	/**
	 * 删除排班配置，需同时删除调度计划和调度作业
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
		super.afterExecuteOperationTransaction(evt);
		
		DynamicObject[] dataEntities = evt.getDataEntities();
		Set<String> scheduleIds = new HashSet<>(16);
		for(DynamicObject dataEntity : dataEntities) {
			scheduleIds.add(dataEntity.getString(KEY_SCHEDULE));
		}
		
		// 查询调度计划上的调度作业
		SWCDataServiceHelper helper = new SWCDataServiceHelper("sch_schedule");
		// Job ids can only be read from the schedule rows, so this query must run before those
		// rows are deleted below.
		DynamicObjectCollection schDyColl = helper.queryOriginalCollection("id,job.id", new QFilter[]{new QFilter("id", "in", scheduleIds)});
		Set<String> jobIds = new HashSet<>(16);
		// With a null or empty result, jobIds stays empty and the job delete receives an empty
		// array.
		if(schDyColl != null && !schDyColl.isEmpty()) {
			for(DynamicObject schDy : schDyColl) {
				jobIds.add(schDy.getString("job.id"));
			}
		}
		TXHandle txHandle = TX.requiresNew();
		// Deletion runs in a transaction separate from the configuration delete, so an error here
		// is only logged.
		try {
			// 删除调度计划
			helper.delete(scheduleIds.toArray());
			// 删除调度作业
			new SWCDataServiceHelper("sch_job").delete(jobIds.toArray());
		}catch(Exception exc) {
			logger.error("调度计划和调度作业删除异常。", exc);
			return;
		}finally {
			txHandle.close();
		}
	}
}
