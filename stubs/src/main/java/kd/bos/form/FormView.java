package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the host platform's form view, keeping the marks set on it. */
public class FormView implements IFormView {

    private final Map<String, Boolean> visible = new LinkedHashMap<>();

    private final Map<String, Boolean> mustInput = new LinkedHashMap<>();

    /**
     * Only records marks; the platform's view shows or hides the controls.
     */
    @Override
    public void setVisible(Boolean shown, String... keys) {
        for (String key : keys) {
            visible.put(key, shown);
        }
    }

    @Override
    public void setMustInput(Boolean must, String... keys) {
        for (String key : keys) {
            mustInput.put(key, must);
        }
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Map<String, Boolean> getMustInput() {
        return mustInput;
    }
}
