package kd.bos.servicehelper.schedule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;

/** Stand-in for the host platform's schedule queries, over the store's sch_task records ({id, job, schedule}). */
public class ScheduleServiceHelper {

    public static TaskInfo queryTask(String taskId) {
        List<DynamicObject> tasks = Store.query("sch_task", new QFilter("id", "=", taskId));
        if (tasks.isEmpty()) {
            throw new IllegalArgumentException("no task " + taskId);
        }
        return new TaskInfo(tasks.get(0).getString("job"), tasks.get(0).getString("schedule"));
    }
}
