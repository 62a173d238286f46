package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

/** Stand-in for the sibling module's base of salary base-data validators; its own checks are none. */
public class SWCDataBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
