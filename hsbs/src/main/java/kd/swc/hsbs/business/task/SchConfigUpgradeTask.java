/*
 * Runs as a scheduled upgrade step. It creates scheduling configurations for calculation task
 * templates through SchConfigCreateService, then disables its own job and schedule so it does not
 * fire again.
 */
package kd.swc.hsbs.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbs.business.basedata.schedule.SchConfigCreateService;
import kd.swc.hsbs.business.basedata.schedule.impl.CalTaskTplSchConfigImpl;

/**
 * <p> 生成核算任务模板调度配置的升级定时任务类，执行后禁用自身
 */
public class SchConfigUpgradeTask extends AbstractTask {
    public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
        SchConfigCreateService.getInstance().doCreate(new CalTaskTplSchConfigImpl());
        // 执行完毕，禁用任务
        disableTask();
    }

    /**
     * Looks up this task by its taskId to find the job and schedule it belongs to; if doCreate
     * throws, this is never reached and the task stays active.
     */
    private void disableTask() {
        ScheduleManager scheduleManager = (ScheduleManager)ServiceFactory.getService(ScheduleManager.class);
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
        scheduleManager.disableJob(taskInfo.getJobId());
        scheduleManager.disableSchedule(taskInfo.getScheduleId());
    }

}
