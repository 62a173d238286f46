/*
 * Checks that every row in the entryentity entry of each record has a triggercolla value, for
 * whatever operation this validator is bound to. Each empty row adds its own fatal error naming
 * the row's position, so a record with several blank rows gets several messages.
 */
package kd.swc.hsbs.opplugin.validator.cloudcolla;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCObjectUtils;

public class PayRollActValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            checkEntryMustInput(extendedDataEntity);
        }
    }

    private void checkEntryMustInput(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection dynamicObjects = dataEntity.getDynamicObjectCollection("entryentity");
        String message = ResManager.loadKDString("协作操作信息分录第{0}行，协作操作必填。",
                "PayRollActValidator_0", "swc-hsbs-opplugin");
        // Starts at 1 and advances for every row, filled or not, so the third row is reported as 3
        // even when earlier rows are empty.
        int i = 1;
        for (DynamicObject dy : dynamicObjects) {
            DynamicObject triggerColla = dy.getDynamicObject("triggercolla");
            if (SWCObjectUtils.isEmpty(triggerColla)) {
                addFatalErrorMessage(extendedDataEntity, MessageFormat.format(message, i));
            }
            i++;
        }
    }
}
