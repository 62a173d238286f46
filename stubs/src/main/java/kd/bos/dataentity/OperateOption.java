package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host platform's operation option: named text variables. */
public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** Puts the variable's value into the holder, when the option has the variable. */
    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        value.setValue(variables.get(name));
        return variables.containsKey(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    /** The variable's value, or the default when the option does not have it. */
    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }
}
