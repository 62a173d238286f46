package kd.bos.form.plugin;

import kd.bos.form.IFormView;

/** Stand-in for the host platform's form plug-in base: the form hands it its view. */
public abstract class AbstractFormPlugin {

    private IFormView view;

    public void initialize(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
