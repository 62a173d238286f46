package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** Stand-in for the host platform's scheduled task base: the schedule service sets the task id, then calls execute. */
public abstract class AbstractTask {

    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException;
}
