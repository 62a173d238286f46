package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in base of the host platform's operation event args: the records, the operation key, a cancel flag. */
public class OperationEventArgs {

    private final String operationKey;

    private final DynamicObject[] dataEntities;

    private boolean cancel;

    public OperationEventArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public boolean isCancel() {
        return cancel;
    }

    protected void cancel(boolean cancel) {
        this.cancel = cancel;
    }
}
