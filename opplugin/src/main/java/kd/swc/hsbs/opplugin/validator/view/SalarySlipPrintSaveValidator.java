/*
 * Validates salary slip print schemes on save. Each scheme needs at least one salary item entry,
 * with no repeated display names or salary items. Items whose country is set must match the
 * scheme's country, and the print template must belong to hsas_calperson and be enabled. Enabled
 * templates for the whole batch are fetched in one query before the per-entity loop, and results
 * are matched by template id.
 */
package kd.swc.hsbs.opplugin.validator.view;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class SalarySlipPrintSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Collects each scheme's template id so the enabled-template lookup runs once for the
        // whole batch rather than once per scheme.
        Set<String> printTplIdSet = new HashSet<>(dataEntities.length);
        for(ExtendedDataEntity dataEntity : dataEntities){
            String printTplId = dataEntity.getDataEntity().getString("printtpl.id");
            printTplIdSet.add(printTplId);
        }
        QFilter filter = new QFilter("printtplid","in",printTplIdSet);
        filter.and("billformid","=","hsas_calperson");
        filter.and("enable","=","1");
        // The ids returned here are the templates enabled for hsas_calperson; a scheme whose
        // template is absent from this set fails below.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_manageprinttpl", "printtplid.id", new QFilter[]{filter});
        Set<String> printTplIdResultSet = new HashSet<>(dynamicObjects.length);
        for(DynamicObject dynamicObject : dynamicObjects){
            String printTplId = dynamicObject.getString("printtplid.id");
            printTplIdResultSet.add(printTplId);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject printSchemeObj = dataEntity.getDataEntity();
            // 薪酬项目分录
            DynamicObjectCollection coll = printSchemeObj.getDynamicObjectCollection("entryentity");
            // An empty entry list gets only this error, because the template check below runs only
            // in the else branch.
            if (coll.size() == 0) {
                String errorMessage = ResManager.loadKDString("请至少添加一个薪酬项目。", "SalarySlipPrintSaveValidator_0",
                    "swc-hsbs-opplugin");
                this.addFatalErrorMessage(dataEntity, errorMessage);
            } else {
                Set<String> displayNameSet = new HashSet<>(16);
                Set<Long> salaryItemSet = new HashSet<>(16);
                for (DynamicObject dynamicObject : coll) {
                    String displayName = dynamicObject.getString("displayname");
                    DynamicObject salaryItemObj = dynamicObject.getDynamicObject("salaryitem");
                    if(displayNameSet.contains(displayName)){
                        String errorMessage = ResManager.loadKDString("薪酬项目显示名称“{0}”重复，请修改。", "SalarySlipPrintSaveValidator_1",
                                "swc-hsbs-opplugin", displayName);
                        this.addFatalErrorMessage(dataEntity, errorMessage);
                        // A row with a repeated display name skips its null, duplicate-item and
                        // country checks.
                        continue;
                    }
                    displayNameSet.add(displayName);
                    // The display name was already recorded above, so a row with no salary item
                    // still claims its name.
                    if (salaryItemObj == null) {
                        String errorMessage = ResManager.loadKDString("薪酬项目不能为空。", "SalarySlipPrintSaveValidator_2",
                            "swc-hsbs-opplugin");
                        this.addFatalErrorMessage(dataEntity, errorMessage);
                        continue;
                    }
                    Long salaryItemId = salaryItemObj.getLong("id");
                    String salaryItemName = salaryItemObj.getString("name");
                    //校验是否重复
                    if(salaryItemSet.contains(salaryItemId)){
                        String errorMessage = ResManager.loadKDString("薪酬项目“{0}”重复，请修改。", "SalarySlipPrintSaveValidator_3",
                                "swc-hsbs-opplugin", salaryItemName);
                        this.addFatalErrorMessage(dataEntity, errorMessage);
                        continue;
                    }
                    salaryItemSet.add(salaryItemId);

                    //校验项目和方案异国家地区数据
                    Long countryId = printSchemeObj.getLong("country.id");
                    Long itemCountryId = salaryItemObj.getLong("country.id");
                    // A country id of 0 means the item is not tied to a country, so it passes.
                    // With scheme country 86, an item with country 86 passes and one with 44
                    // fails.
                    if((itemCountryId!=0) && !itemCountryId.equals(countryId)){
                        String salaryItemNumber = salaryItemObj.getString("number");
                        String errorMessage = ResManager.loadKDString("基础资料(薪酬项目)数据不存在或者不符合字段筛选条件：“{0}”。", "SalarySlipPrintSaveValidator_4",
                                "swc-hsbs-opplugin", salaryItemNumber);
                        this.addFatalErrorMessage(dataEntity, errorMessage);
                    }
                }
                String printTplFormId = printSchemeObj.getString("printtpl.formid.number");
                String printTplId = printSchemeObj.getString("printtpl.id");
                // A template from another form, or one not found among the enabled records above,
                // fails and is reported by its template number.
                if(!StringUtils.equals(printTplFormId,"hsas_calperson")||!printTplIdResultSet.contains(printTplId)){
                    String printTplNumber = printSchemeObj.getString("printtpl.number");
                    String errorMessage = ResManager.loadKDString("基础资料(打印模板)数据不存在或者不符合字段筛选条件：“{0}”。", "SalarySlipPrintSaveValidator_5",
                            "swc-hsbs-opplugin", printTplNumber);
                    this.addFatalErrorMessage(dataEntity, errorMessage);
                }
            }
        }
    }
}
