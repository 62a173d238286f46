/*
 * Checks data reader records on save; every other operation passes through. For each record,
 * selecttype "0" selects the query path: field rows and filter rows must exist, and each filter
 * row with fieldtype "0" needs a unique code. Any other selecttype selects the historical result
 * path: calc item match rows and both the start and end period item codes must be set. Each failed
 * rule adds its own fatal message, so one record can carry several.
 */
package kd.swc.hsbs.opplugin.validator.basedata.datareader;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class DataReaderValidator extends SWCDataBaseValidator {
    @Override
    public void validate() {
        super.validate();
        final String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Only the "save" operation has checks here.
        switch (operateKey) {
            case "save":
                saveValidator(dataEntities);
                break;
            default:
                break;
        }
    }

    private void saveValidator(ExtendedDataEntity[] dataEntities) {
        DynamicObject data = null;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            data = dataEntity.getDataEntity();
            // isHis is true for every selecttype other than "0", so an empty selecttype also takes
            // the historical path.
            boolean isHis = !SWCStringUtils.equals("0", data.getString("selecttype"));
            if (!isHis) {
                DynamicObjectCollection fieldEntry = data.getDynamicObjectCollection("readerfieldentry");
                // A missing entry adds a message but does not stop the later checks on the same
                // record.
                if (CollectionUtils.isEmpty(fieldEntry)) {
                    addMessage(dataEntity, ResManager.loadKDString("取数方法为查询取数时，字段信息分录必须填写",
                        "DataReaderValidator_0", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                }
                DynamicObjectCollection filterEntry = data.getDynamicObjectCollection("readerfilterentry");
                if (CollectionUtils.isEmpty(filterEntry)) {
                    addMessage(dataEntity, ResManager.loadKDString("当取数方法为“查询取数”时，“过滤条件”分录不可为空",
                            "DataReaderValidator_1", "swc-hsbs-opplugin", new Object[0]),
                        ErrorLevel.FatalError);
                }
                // The counter is an AtomicInteger because the lambda cannot change a local int. It
                // advances on every filter row, not only rows with fieldtype "0", so the message
                // gives the row's 1-based position in the whole entry; for example, the third row
                // is reported as 3.
                AtomicInteger index = new AtomicInteger(0);
                filterEntry.forEach(filter -> {
                    String fieldType = filter.getString("fieldtype");
                    // Only filter rows with fieldtype "0" must have a unique code set.
                    if (SWCStringUtils.equals(fieldType, "0")) {
                        String uniqueCode = filter.getString("filteruniquecode");
                        if (SWCStringUtils.isEmpty(uniqueCode)) {
                            addMessage(dataEntity,
                                MessageFormat.format(ResManager.loadKDString("过滤条件第{0}行分录，值字段必须通过搜索按钮设置",
                                    "DataReaderValidator_2", "swc-hsbs-opplugin", new Object[0]),
                                    index.get() + 1),
                                ErrorLevel.FatalError);
                        }
                    }
                    index.incrementAndGet();
                });
            } else {
                // On the historical path, the three required values are checked separately, so a
                // record missing all three gets three messages.
                DynamicObjectCollection calItemMatchEntry = data.getDynamicObjectCollection("calitemmatchentry");
                if (CollectionUtils.isEmpty(calItemMatchEntry)) {
                    addMessage(dataEntity, ResManager.loadKDString("取数方法为取历史薪酬结果时，计算项目映射列表必须填写",
                        "DataReaderValidator_3", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
                }
                String startItemCode = data.getString("startitemcode");
                if (SWCStringUtils.isEmpty(startItemCode)) {
                    addMessage(dataEntity, ResManager.loadKDString("取数开始期间元素必须通过搜索按钮设置",
                            "DataReaderValidator_4", "swc-hsbs-opplugin", new Object[0]),
                        ErrorLevel.FatalError);
                }
                String endItemCode = data.getString("enditemcode");
                if (SWCStringUtils.isEmpty(endItemCode)) {
                    addMessage(dataEntity, ResManager.loadKDString("取数结束期间元素必须通过搜索按钮设置",
                            "DataReaderValidator_5", "swc-hsbs-opplugin", new Object[0]),
                        ErrorLevel.FatalError);
                }
            }
        }
    }
}
