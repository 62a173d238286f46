package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.OperationEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's operation service: runs an operation on records through its
 * plug-ins. Order: onPreparePropertys, onAddValidators, the validators (records with a message are
 * dropped), beforeExecuteOperationTransaction, beginOperationTransaction, the operation's built-in
 * effect on the store, endOperationTransaction, commit, afterExecuteOperationTransaction. A cancel
 * or an exception before the commit undoes the operation's store changes.
 */
public class OperationServiceImpl {

    private final List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();

    /**
     * With this constructor the service has no plug-ins, so an operation gets no validators and
     * fires no plug-in events, and applyEffect alone changes the store; the platform's service
     * instead runs the plug-ins registered for the entity's operation.
     */
    public OperationServiceImpl() {
    }

    public OperationServiceImpl(List<AbstractOperationServicePlugIn> plugIns) {
        this.plugIns.addAll(plugIns);
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        String entity = dataEntities.length == 0 ? null : dataEntities[0].getDataEntityType().getName();
        OperationResult result = new OperationResult();
        Map<String, List<DynamicObject>> before = Store.snapshot();
        boolean committed = false;
        try {
            plugIns.forEach(plugIn -> plugIn.prepare(option, result));
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorArgs));
            DynamicObject[] passed = validate(entity, operationKey, option, dataEntities, validatorArgs, result);
            if (passed.length == 0 && dataEntities.length > 0) {
                result.setSuccess(false);
                return result;
            }
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, passed);
            plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(beforeArgs));
            if (cancelled(beforeArgs, result, before)) {
                return result;
            }
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, passed);
            plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(beginArgs));
            if (cancelled(beginArgs, result, before)) {
                return result;
            }
            applyEffect(entity, operationKey, passed);
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, passed);
            plugIns.forEach(plugIn -> plugIn.endOperationTransaction(endArgs));
            committed = true;
            AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, passed);
            plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(afterArgs));
        } catch (RuntimeException e) {
            if (!committed) {
                Store.restore(before);
            }
            result.setSuccess(false);
            result.setMessage(String.valueOf(e.getMessage()));
        }
        return result;
    }

    private static DynamicObject[] validate(String entity, String operationKey, OperateOption option,
            DynamicObject[] dataEntities, AddValidatorsEventArgs validatorArgs, OperationResult result) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.prepare(entity, operationKey, option, extended);
            validator.validate();
            for (AbstractValidator.Message message : validator.getMessages()) {
                result.getValidateErrors().add(message);
                failed.add(message.dataEntity.getIndex());
            }
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
        }
        return Arrays.stream(extended).filter(e -> !failed.contains(e.getIndex()))
                .map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    private static boolean cancelled(OperationEventArgs args, OperationResult result,
            Map<String, List<DynamicObject>> before) {
        if (args.isCancel()) {
            Store.restore(before);
            result.setSuccess(false);
            if (result.getMessage().isEmpty()) {
                result.setMessage("cancelled by a plug-in");
            }
        }
        return args.isCancel();
    }

    private static void applyEffect(String entity, String operationKey, DynamicObject[] dataEntities) {
        String field = null;
        String value = null;
        switch (operationKey) {
            case "submit":
                field = "status";
                value = "B";
                break;
            case "audit":
                field = "status";
                value = "C";
                break;
            case "unaudit":
                field = "status";
                value = "A";
                break;
            case "enable":
                field = "enable";
                value = "1";
                break;
            case "disable":
                field = "enable";
                value = "0";
                break;
            case "delete":
                Set<Object> ids = new HashSet<>();
                Arrays.stream(dataEntities).forEach(data -> ids.add(data.getPkValue()));
                Store.delete(entity, new QFilter("id", "in", ids));
                return;
            case "save":
                break;
            default:
                return;
        }
        for (DynamicObject data : dataEntities) {
            if (field != null) {
                data.set(field, value);
            }
        }
        Store.save(entity, dataEntities);
    }
}
