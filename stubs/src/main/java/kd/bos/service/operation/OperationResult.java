package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/** Stand-in for the host platform's operation result: success, message and the validators' messages. */
public class OperationResult {

    private boolean success = true;

    private boolean showMessage;

    private String message = "";

    private final List<AbstractValidator.Message> validateErrors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<AbstractValidator.Message> getValidateErrors() {
        return validateErrors;
    }
}
