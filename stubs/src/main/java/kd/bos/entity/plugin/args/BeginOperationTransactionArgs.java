package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's event args at the start of the operation's transaction. */
public class BeginOperationTransactionArgs extends OperationEventArgs {

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    public void setCancelOperation(boolean cancel) {
        cancel(cancel);
    }
}
