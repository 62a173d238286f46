/*
 * On delete, refuses to remove salary, support, business or fetch items that historical data
 * migration templates still reference. The entity key picks the item type code. One SQL query then
 * finds which of the batch's ids appear in T_HSAS_MIGRATIONTPLENT with that type, and every
 * matching entity receives a fatal error. Other entity keys and other operations pass without
 * checks.
 */
package kd.swc.hsbs.opplugin.validator.migrationtpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class MigrationQuoteCheckValidator extends SWCDataBaseValidator {

    /**
     * Item type codes of T_HSAS_MIGRATIONTPLENT, chosen by the entity key below.
     */
    public static final String FIELD_ITEM_TYPE_SL = "1";
    public static final String FIELD_ITEM_TYPE_SP = "2";
    public static final String FIELD_ITEM_TYPE_BS = "3";
    public static final String FIELD_ITEM_TYPE_FT = "4";

    @Override
    public void validate() {
        super.validate();
        final String operateKey = this.getOperateKey();
        if ("delete".equals(operateKey)) {
            final ExtendedDataEntity[] dataEntities = this.getDataEntities();
            final List<Long> itemIdList = Arrays.stream(dataEntities).map(data -> data.getDataEntity().getLong("id")).collect(Collectors.toList());
            final String entity = this.getEntityKey();
            String itemType = null;
            if (SWCStringUtils.equals(entity, "hsbs_salaryitem")) {
                itemType = FIELD_ITEM_TYPE_SL;
            } else if (SWCStringUtils.equals(entity, "hsbs_bizitem")) {
                itemType = FIELD_ITEM_TYPE_BS;
            } else if (SWCStringUtils.equals(entity, "hsbs_supportitem")) {
                itemType = FIELD_ITEM_TYPE_SP;
            } else {
                if (!SWCStringUtils.equals(entity, "hsbs_fetchitem")) {
                    // Entity keys outside the four item kinds have no type code, so the check is
                    // skipped.
                    return;
                }
                itemType = FIELD_ITEM_TYPE_FT;
            }
            final StringBuilder selectSqlBuilder = new StringBuilder();
            // There is one placeholder per id plus a final slot for the type. For example, three
            // ids build IN (?,?,?) AND FITEMTYPE = ? with four parameters.
            final Object[] params = new Object[itemIdList.size() + 1];
            selectSqlBuilder.append("SELECT FITEMID FROM T_HSAS_MIGRATIONTPLENT WHERE FITEMID IN (");
            for (int index = 0; index < itemIdList.size(); ++index) {
                if (index > 0) {
                    selectSqlBuilder.append(',');
                }
                selectSqlBuilder.append('?');
                params[index] = itemIdList.get(index);
            }
            selectSqlBuilder.append(") AND FITEMTYPE = ?");
            params[itemIdList.size()] = itemType;
            final Set<Long> itemIdSet = new HashSet<>(itemIdList.size());
            // try-with-resources closes the DataSet even when reading a row throws.
            try (final DataSet dataSet = SWCDbUtil.queryDataSet("checkItemMigrationQuoteService", SWCConstants.SWC_ROUETE, selectSqlBuilder.toString(), params)) {
                while (dataSet.hasNext()) {
                    final Row row = dataSet.next();
                    itemIdSet.add(row.getLong("fitemid"));
                }
            }
            // Ids found by the query are mapped back to batch entities; entities whose id did not
            // appear pass.
            for (final ExtendedDataEntity dataEntity : dataEntities) {
                if (itemIdSet.contains(dataEntity.getDataEntity().getLong("id"))) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("该项目已被历史数据迁移引用，不能删除", "MigrationQuoteCheckValidator_0", "swc-hsbs-opplugin", new Object[0]));
                }
            }
        }
    }
}
