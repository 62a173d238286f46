/*
 * Save plugin for calculation frequency records. It registers CalFrequencyValidator and, on save
 * only, gives each record that has no number one built from the country number, the code of the
 * record's type in CalFrequencyEnum, and a three-digit sequence that is unique in both the
 * database and the current batch.
 */
package kd.swc.hsbs.opplugin.web.basedata.cal;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.basedata.cal.CalFrequencyValidator;

/**
 * 算薪频次保存插件
 */
public class CalFrequencySaveOp extends SWCDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("name");
        fieldKeys.add("enable");
        fieldKeys.add("type");
        fieldKeys.add("country");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CalFrequencyValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        String operationKey = args.getOperationKey();
        // Only save generates numbers. Other operation keys leave the number untouched, and
        // records that already have a number are skipped.
        if (SWCStringUtils.equals("save", operationKey)) {
            SWCDataServiceHelper calFrequencyServiceHelper = new SWCDataServiceHelper("hsbs_calfrequency");
            // Holds every number produced in this batch, so two new records with the same country
            // and type cannot receive the same value before either is stored.
            Set<String> numbers = new HashSet<>();
            for (DynamicObject calFrequency : args.getDataEntities()) {
                if (SWCStringUtils.isEmpty(calFrequency.getString("number"))) {
                    String type = calFrequency.getString("type");
                    QFilter countryFilter = new QFilter("country", "=", calFrequency.getLong("country.id"));
                    QFilter typeFilter = new QFilter("type", "=", type);
                    countryFilter.and(typeFilter);
                    // The sequence starts one past the number of stored records with the same
                    // country and type, and skips numbers stored or given earlier in this batch.
                    int count = calFrequencyServiceHelper.count(countryFilter.toArray());
                    String countryNumber = calFrequency.getString("country.number");
                    // A country without a number uses "000" as the first segment.
                    if (countryNumber == null) {
                        countryNumber = "000";
                    }
                    String number;
                    // Example: with 4 stored records for the country and type, the first candidate
                    // ends in "_005". If that number is already taken in the batch or in the
                    // database, the loop tries "_006", and so on. CalFrequencyEnum.valueOf throws
                    // IllegalArgumentException when type is not one of the enum's constant names.
                    do {
                        number = countryNumber + "_" + CalFrequencyEnum.valueOf(type).getCode() + "_"
                                + String.format(Locale.ROOT, "%03d", ++count);
                    } while (!numbers.add(number) || calFrequencyServiceHelper.isExists(new QFilter("number", "=", number).toArray()));
                    calFrequency.set("number", number);
                }
            }
        }
    }

}
