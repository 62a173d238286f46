package kd.bos.schedule.api;

/** Stand-in for the host platform's record of a scheduled task: the job and schedule it runs under. */
public class TaskInfo {

    private final String jobId;

    private final String scheduleId;

    public TaskInfo(String jobId, String scheduleId) {
        this.jobId = jobId;
        this.scheduleId = scheduleId;
    }

    public String getJobId() {
        return jobId;
    }

    public String getScheduleId() {
        return scheduleId;
    }
}
