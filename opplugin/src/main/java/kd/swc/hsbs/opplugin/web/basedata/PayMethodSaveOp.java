/*
 * Save operation for pay methods that loads the enable field along with each entity and registers
 * PayMethodSaveValidator to check the records before they are saved.
 */
package kd.swc.hsbs.opplugin.web.basedata;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.PayMethodSaveValidator;

public class PayMethodSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adds enable to the loaded properties so the validator can read it on each entity.
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        args.addValidator(new PayMethodSaveValidator());
    }
}
