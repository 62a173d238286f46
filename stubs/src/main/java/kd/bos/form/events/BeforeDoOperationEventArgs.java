package kd.bos.form.events;

/** Stand-in for the host platform's event before a form operation: its source and a cancel flag. */
public class BeforeDoOperationEventArgs {

    private final Object source;

    private boolean cancel;

    public BeforeDoOperationEventArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
