/*
 * Blocks deletion of records that calculation formulas still reference. validate acts only on the
 * delete operation and uses getItemType to turn the entity key into an item type code. It then
 * collects the uniquecode of every record being deleted and makes one FormulaCacheUtils lookup for
 * the formulas that use them. Each record that has any referencing formula gets its own error.
 */
package kd.swc.hsbs.opplugin.validator.formula.function;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 资料删除校验器：校验资料是否被计算公式引用
 *
 */
public class CommonDeleteValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        super.validate();

        String operateKey = this.getOperateKey();
        if ("delete".equals(operateKey)) {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();

            // A null result means the entity key is none of the five handled in getItemType, so
            // the delete proceeds without any formula lookup.
            String itemType = this.getItemType();
            // 若没有匹配到itemType，则不需要进一步校验
            if (SWCStringUtils.isEmpty(itemType)) {
                return;
            }
            // 提取资料uniquecodes
            List<String> itemUniqueCodeList = Arrays.asList(dataEntities).stream()
                .map(obj -> obj.getDataEntity().getString("uniquecode"))
                .collect(Collectors.toList());
            // 查询资料被哪些公式引用
            Map<String, Set<String>> itemRelMap = FormulaCacheUtils.checkItemIsUsedForFormula(itemUniqueCodeList, itemType);

            DynamicObject data = null;
            Set<String> formulaNameSet = null;
            // 转换成提示语
            String errorMsg = ResManager.loadKDString("存在引用不能被删除，[计算公式]的[%s]引用了此资料数据",
                "FuncDefineDeleteValidator_0", "swc-hsbs-opplugin",
                new Object[0]);
            // A record whose uniquecode has no entry in the map gets no error. A hit fills the one
            // loaded template with the formula names joined by commas, so formulas A and B show as
            // "A,B".
            for (ExtendedDataEntity dataEntity : dataEntities) {
                data = dataEntity.getDataEntity();
                formulaNameSet = itemRelMap.get(data.getString("uniquecode"));
                if (formulaNameSet != null) {
                    this.addErrorMessage(dataEntity, String.format(Locale.ROOT, errorMsg, SWCListUtils.join(formulaNameSet, ",")));
                }
            }
        }
    }

    private String getItemType() {
        // The key is lowercased so the switch matches regardless of case; any key not listed
        // leaves itemType null.
        String entityKey = this.getEntityKey().toLowerCase();
        String itemType = null;
        switch (entityKey) {
            case "hsbs_salaryitem":
                itemType = "SL";
                break;
            case "hsbs_bizitem":
                itemType = "BS";
                break;
            case "hsbs_funcdefine":
                itemType = "FC";
                break;
            case "hsbs_supportitem":
                itemType = "SP";
                break;
            case "hsbs_fetchitem":
                itemType = "FT";
                break;
            default:
                break;
        }
        return itemType;
    }
}
