/*
 * Blocks edits that change the number or business field of change reasons that are already stored.
 * The validator keeps the submitted records that carry an id and loads their stored rows from
 * hsbs_changereason in one query. It then compares the stored and submitted number and
 * bussinessfield.number for each record. Where either differs, that record gets an error; the
 * other records are not affected.
 */
package kd.swc.hsbs.opplugin.validator.basedata.changereason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class ChangeReasonValidator extends AbstractValidator {

    /**
     * Entity queried for the stored versions of the submitted records.
     */
    private static final String HSBS_CHANGEREASON = "hsbs_changereason";

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        if (SWCArrayUtils.isEmpty(extendedDataEntities)) {
            return;
        }
        validateNumberAndBusinessFieldModify(extendedDataEntities);
    }

    /**
     * 校验修改的时候，编码和业务类型是否有被修改
     */
    private void validateNumberAndBusinessFieldModify(ExtendedDataEntity[] extendedDataEntities) {
        // Only records whose id SWCObjectUtils.isEmpty does not judge empty are compared; the rest
        // are left out of both the query and the comparison loop.
        Set<Long> existsIds = new HashSet<>(extendedDataEntities.length);
        List<ExtendedDataEntity> existsRecords = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity item : extendedDataEntities) {
            DynamicObject dynamicObject = item.getDataEntity();
            if (!SWCObjectUtils.isEmpty(dynamicObject.getLong("id"))) {
                existsIds.add(dynamicObject.getLong("id"));
                existsRecords.add(item);
            }
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(HSBS_CHANGEREASON);
        QFilter filter = new QFilter("id", "in", existsIds);
        // One query covers all ids at once rather than one lookup per record.
        DynamicObject[] dbEntities = helper.query(
            "id,number,name,description,issyspreset,bussinessfield.id,bussinessfield.number",
            new QFilter[] {filter});

        // If none of the ids are found in storage, there is nothing to compare and every record
        // passes.
        if (SWCArrayUtils.isEmpty(dbEntities)) {
            return;
        }

        // Stored rows are keyed by id; if the same id came back twice, the merge function keeps
        // the first row.
        Map<Long, DynamicObject> dbMap = Arrays.stream(dbEntities)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));

        // 遍历每一条记录
        for (ExtendedDataEntity extendedDataEntity : existsRecords) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            Long id = dy.getLong("id");
            DynamicObject dbData = dbMap.get(id);
            // A record whose id has no stored row passes this check.
            if (SWCObjectUtils.isEmpty(dbData)) {
                continue;
            }

            // 获取数据库中的编码和业务类型
            String dbNum = dbData.getString("number");
            String dbBusinessFieldNum = dbData.getString("bussinessfield.number");
            // 获取当前记录的编码和业务类型
            String curNum = dy.getString("number");
            String curBusinessFieldNum = dy.getString("bussinessfield.number");

            // 如果编码和业务类型都没有被修改，则跳过
            if (SWCStringUtils.equals(dbNum, curNum) && SWCStringUtils.equals(dbBusinessFieldNum, curBusinessFieldNum)) {
                continue;
            }
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("不允许修改“编码”和“业务类型”",
                "ChangeReasonValidator_0", "swc-hsbs-opplugin", new Object[0]));
        }
    }
}
