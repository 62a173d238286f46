package kd.bos.form;

/** Stand-in for the host platform's form view: which controls show and which fields must be filled. */
public interface IFormView {

    void setVisible(Boolean visible, String... keys);

    void setMustInput(Boolean mustInput, String... keys);
}
