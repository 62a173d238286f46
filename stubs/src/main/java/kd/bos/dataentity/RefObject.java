package kd.bos.dataentity;

/** Stand-in for the host platform's holder of a value handed back through an argument. */
public class RefObject<T> {

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
