package kd.bos.schedule.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform's schedule service, over the store's sch_job and sch_schedule records. */
public class ScheduleManager {

    /** Sets the job's enable to "0". */
    public void disableJob(String jobId) {
        set("sch_job", jobId, "enable");
    }

    /** Sets the schedule's status to "0", as the schedule config operations do. */
    public void disableSchedule(String scheduleId) {
        set("sch_schedule", scheduleId, "status");
    }

    private static void set(String entity, String id, String field) {
        for (DynamicObject record : Store.query(entity, new QFilter("id", "=", id))) {
            record.set(field, "0");
            Store.save(entity, record);
        }
    }
}
