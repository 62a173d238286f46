package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the host platform's validator base: the operation pipeline hands it the entity
 * key, operation key, option and records, calls validate() and collects the messages.
 */
public abstract class AbstractValidator {

    /** One message a validator gave on a record. */
    public static class Message {
        public final ExtendedDataEntity dataEntity;
        public final ErrorLevel level;
        public final String text;

        Message(ExtendedDataEntity dataEntity, ErrorLevel level, String text) {
            this.dataEntity = dataEntity;
            this.level = level;
            this.text = text;
        }
    }

    protected ExtendedDataEntity[] dataEntities;

    private String entityKey;

    private String operateKey;

    private OperateOption option;

    private final List<Message> messages = new ArrayList<>();

    public abstract void validate();

    /** Called by the operation pipeline before validate(). */
    public void prepare(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new Message(dataEntity, level, message));
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }
}
