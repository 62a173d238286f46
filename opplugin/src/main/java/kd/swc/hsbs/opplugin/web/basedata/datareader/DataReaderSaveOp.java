/*
 * Save operation for data-reader records: it adds the selection type, three entry collections and
 * the start and end item codes to the loaded fields, then attaches DataReaderValidator.
 */
package kd.swc.hsbs.opplugin.web.basedata.datareader;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.datareader.DataReaderValidator;

/**
 * Registers DataReaderValidator. The fields it reads are loaded so it can check them.
 */
public class DataReaderSaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 准备校验字段。
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("selecttype");
        fieldKeys.add("readerfieldentry");
        fieldKeys.add("readerfilterentry");
        fieldKeys.add("calitemmatchentry");
        fieldKeys.add("startitemcode");
        fieldKeys.add("enditemcode");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // A new validator instance is added each time the event fires.
        args.addValidator(new DataReaderValidator());
    }
}
