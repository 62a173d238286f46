package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's event args before the operation's transaction. */
public class BeforeOperationArgs extends OperationEventArgs {

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public void setCancel(boolean cancel) {
        cancel(cancel);
    }
}
