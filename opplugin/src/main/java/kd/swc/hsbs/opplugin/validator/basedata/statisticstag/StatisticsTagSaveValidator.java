/*
 * Validates saves of hsbs_statisticstag records, switching to a stricter import path when the
 * operation option carries an importtype variable. The plain save path checks name and number
 * characters and then compares existing records against freshly queried rows, so a non-leaf record
 * cannot change its tag level or its enableaddjunior flag. The import path sorts entities by tag
 * level, drops rows failing the name, number or area checks, assigns generated ids to new rows,
 * and resolves each row's parent by number. That lookup map starts with enabled, junior-allowing
 * records from the database and grows with rows that pass. A parent is accepted only when its
 * creating org is the row's own creating org or one of that org's superiors.
 */
package kd.swc.hsbs.opplugin.validator.basedata.statisticstag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * 统计类别保存操作的校验器
 */
public class StatisticsTagSaveValidator extends SWCDataBaseValidator {

    private static final String KEY_PARENT_TAG = "parent";
    private static final String KEY_TAG_LEVEL = "taglevel";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_IS_LEAF = "isleaf";
    private static final String KEY_ENABLE_ADD_JUNIOR = "enableaddjunior";

    @Override
    public void validate() {
        super.validate();
        //获取操作的key
        String operationKey = this.getOperateKey();
        //判断是否是保存操作
        if ("save".equals(operationKey)) {
            // option中含有importtype变量时，校验导入数据
            if (getOption().containsVariable("importtype")) {
                // Import rows are also checked for area type and for their position in the tree
                // through parenttagnumber, which the plain save path never does.
                checkImportData();
            } else {
                //校验待保存数据
                this.checkSaveData();
            }
        }
    }

    /**
     * Loads the stored state of all existing rows in one query. For each entity it then runs the
     * character checks, and runs the modification check only if those pass.
     */
    private void checkSaveData() {
        // 校验待保存数据
        Set<Long> oldDataIdSet = new HashSet<>(dataEntities.length);
        // 收集不为新增状态的数据ID，用于获取旧数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // An id of 0 marks a new row, which has no stored state to compare against.
            if (data.getLong("id") != 0L) {
                oldDataIdSet.add(data.getLong("id"));
            }
        }

        Map<Long, DynamicObject> oldDataMap = collectOldDataMap(oldDataIdSet);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            boolean isCheckNumberAndName = checkNumberAndName(dataEntity);
            if (isCheckNumberAndName) {
                checkModify(oldDataMap, dataEntity);
            }
        }
    }

    /**
     * Sorting ascending by taglevel.level visits all level-1 rows before level-2 rows, and so on,
     * so a parent in the same batch is already in dependonTagMap when its child is reached; levels
     * 3,1,2 are processed as 1,2,3. The removeIf short-circuits, so a row failing the name or
     * number check gets one error and no area check. Removed rows still receive ids below but are
     * never placed in the tree.
     */
    private void checkImportData() {
        // 校验导入数据
        // 对每条数据校验，无法校验的数据，保存告警信息，在结果处展示
        // 根据类别层级，类别由上至下排序
        List<ExtendedDataEntity> dataEntityList = Arrays.stream(dataEntities)
                .sorted(Comparator.comparingInt((ExtendedDataEntity data) ->
                        data.getDataEntity().getInt(KEY_TAG_LEVEL + "." + KEY_LEVEL)))
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);

        // 1.校验名称编码
        // 2.校验区域类型和适用国家
        // 去除校验不通过数据
        dataEntityList.removeIf(dataEntity -> !checkNumberAndName(dataEntity)
                || !checkAreaTypeAndCountry(dataEntity));

        // One id is reserved per entity in the whole array, not per surviving new row, so some may
        // go unused; idIndex advances only when a new row takes one.
        long[] ids = DB.genLongIds("hsbs_statisticstag", dataEntities.length);
        int idIndex = 0;
        // 收集保存数据所需的相关参数
        // 1.设置id
        // 2.收集创建组织ID，用于获取上级组织ID
        Set<Long> createOrgIdSet = new HashSet<>(dataEntities.length);
        Set<Long> oldDataIdSet = new HashSet<>(dataEntities.length);
        for (int index = 0; index < dataEntities.length; index++) {

            DynamicObject data = dataEntities[index].getDataEntity();

            if (data.getLong("id") == 0L) {
                // A generated id is never in oldDataMap, so checkModify later treats the row as
                // new and passes it.
                data.set("id", ids[idIndex++]);
            } else {
                oldDataIdSet.add(data.getLong("id"));
            }

            // createorg.id is gathered for every entity, including rows already dropped by
            // removeIf, so the org lookup covers the whole batch.
            createOrgIdSet.add(data.getLong("createorg.id"));
        }

        Map<Long, Set<Long>> createOrgIdMap = collectCreateOrgIdMap(createOrgIdSet);
        // 依赖类别集合（上级依赖类别集合+已校验通过类别集合）
        Map<String, DynamicObject> dependonTagMap = collectDependonTagMap();
        // 数据id和数据实体Map，方便复用
        Map<Long, DynamicObject> oldDataMap = collectOldDataMap(oldDataIdSet);

        for (ExtendedDataEntity dataEntity : dataEntityList) {
            // 校验树结构
            DynamicObject data = dataEntity.getDataEntity();
            // 类别层级
            int level = data.getDynamicObject(KEY_TAG_LEVEL).getInt(KEY_LEVEL);
            // 上级类别编码
            String parentTagNumber = dataEntity.getDataEntity().getString("parenttagnumber");

            // Level-1 rows are roots. They enter the map without a parent or modification check,
            // so a later row in the batch naming this number as its parent can resolve it.
            if (level == 1) {
                // 层次1的类别直接添加到依赖类别集合
                String number = data.getString("number");
                // Putting by number overwrites any database record already stored under the same
                // number.
                dependonTagMap.put(number, data);
                continue;
            }

            if (SWCStringUtils.isEmpty(parentTagNumber)) {
                // 校验不存在上级类别编码
                String errorMsg = ResManager.loadKDString("上级类别未填写，请重新检查后再引入数据。",
                        "StatisticsTagSaveValidator_8", "swc-hsbs-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
                continue;
            }

            // 根据上级编码获取上级类别数据
            DynamicObject parentTag = dependonTagMap.get(parentTagNumber);

            // 依赖集合中无上级数据，或上级数据的创建组织不在本组织及其上级组织内，添加错误信息
            if (parentTag != null && createOrgIdMap.get(
                    dataEntity.getDataEntity().getDynamicObject("createorg")
                            .getLong("id"))
                    .contains(parentTag.getDynamicObject("createorg")
                            .getLong("id"))) {

                // 做编辑校验，同时校验层级和上级编码
                // 校验树形结构一致
                if (checkModify(oldDataMap,dataEntity)
                        && checkTagLevelAndParentTag(dataEntity, parentTag)) {
                    // 校验通过，数据添加到树结构
                    String number = data.getString("number");
                    // Only rows passing both checks become resolvable parents, so a child of a
                    // failed row gets the missing-parent error.
                    dependonTagMap.put(number, data);
                }

            } else {
                // Reached when no parent with that number is in the map, and also when the
                // parent's creating org is neither this row's creating org nor one of its
                // superiors, e.g. a parent created by a sibling org; both cases share this
                // message.
                String errorMsg = ResManager.loadKDString("不存在该上级类别，请重新检查后再引入数据。",
                        "StatisticsTagSaveValidator_0", "swc-hsbs-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    /**
     * 执行修改操作时，对改动项进行校验
     * @param oldDataMap 不为新增状态的数据Map
     * @param dataEntity 待保存的数据
     * @return 校验是否通过
     */
    private boolean checkModify(Map<Long, DynamicObject> oldDataMap,
                                  ExtendedDataEntity dataEntity) {
        DynamicObject newData = dataEntity.getDataEntity();

        DynamicObject oldData = oldDataMap.get(newData.getLong("id"));
        // 不为修改，无需校验
        if (oldData == null) {
            return true;
        }

        // Leaf rows skip the comparison. For a non-leaf row, which the messages treat as having
        // children, the stored taglevel.id and enableaddjunior must match the incoming values.
        if(!dataEntity.getDataEntity().getBoolean(KEY_IS_LEAF)) {
            // 校验类别层级没有改动
            DynamicObject newTagLevel = newData.getDynamicObject(KEY_TAG_LEVEL);
            // collectOldDataMap selects only id, taglevel.id and enableaddjunior, so any new field
            // compared here must also be added to that select list.
            Long oldTagLevelId = oldData.getLong("taglevel.id");
            if (newTagLevel == null) {
                // A missing tag level fails here without adding a message of its own.
                return false;
            }

            long newTagLevelId = newTagLevel.getLong("id");
            if (newTagLevelId != oldTagLevelId) {
                // 修改了类别层级
                String errorMsg = ResManager.loadKDString("已有下级类别，不允许修改“类别层级”。",
                        "StatisticsTagSaveValidator_4", "swc-hsbs-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
                return false;
            }

            // 校验允许增加下级类别没有改动
            if (newData.getBoolean(KEY_ENABLE_ADD_JUNIOR)
                    != oldData.getBoolean(KEY_ENABLE_ADD_JUNIOR)) {
                // 修改了允许增加下级类别
                String errorMsg = ResManager.loadKDString("已有下级类别，不允许修改“允许增加下级类别”。",
                        "StatisticsTagSaveValidator_5", "swc-hsbs-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
                return false;
            }

        }

        return true;
    }

    /**
     * 根据ID查询旧数据
     * @param oldDataIdSet 不为新增状态的数据ID
     * @return 数据ID和旧数据的Map
     */
    private Map<Long, DynamicObject> collectOldDataMap(Set<Long> oldDataIdSet) {

        // 查询旧数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_statisticstag");

        DynamicObjectCollection oldDatas = helper.queryOriginalCollection("id,taglevel.id,enableaddjunior",
                new QFilter[]{new QFilter("id", "in", oldDataIdSet)});

        return oldDatas.stream()
                .collect(Collectors.toMap(
                        oldData -> oldData.getLong("id"),
                        oldData -> oldData));
    }

    /**
     * 收集创建组织ID和其上级组织ID的Map
     * @param createOrgIdSet 创建组织ID
     * @return 创建组织ID，其组织ID以及上级组织ID集合
     */
    private Map<Long,Set<Long>> collectCreateOrgIdMap(Set<Long> createOrgIdSet) {
        Map<Long,Set<Long>> createOrgIdMap = new HashMap<>(createOrgIdSet.size());

        for (Long createOrgId : createOrgIdSet) {
            // 获取创建组织ID的所有上级组织ID列表
            List<Long> superiorOrgIdList = OrgUnitServiceHelper.getAllSuperiorOrgs("29", createOrgId);
            Set<Long> idSet = new HashSet<>(superiorOrgIdList);
            idSet.add(createOrgId);
            createOrgIdMap.put(createOrgId,idSet);
        }

        return createOrgIdMap;
    }

    /**
     * 收集数据库中的上级依赖类别
     * 依赖类别的编码和其数据的Map
     * @return 依赖类别Map，key：编码  value：数据
     */
    private Map<String, DynamicObject> collectDependonTagMap() {

        // 依赖类别map
        Map<String, DynamicObject> dependonTagMap = new HashMap<>(dataEntities.length);

        // 1.获取上级父类别
        //（1）上级类别编码，（2）上级类别id
        Set<String> parentTagNumberSet = new HashSet<>(dataEntities.length);
        Set<Long> parentTagIdSet = new HashSet<>(dataEntities.length);

        // Both the parent reference id and the parenttagnumber text are gathered, so database
        // parents can be found by either key.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject parentTag = dataEntity.getDataEntity().getDynamicObject(KEY_PARENT_TAG);
            String parentTagNumber = dataEntity.getDataEntity().getString("parenttagnumber");
            if (parentTag != null) {
                parentTagIdSet.add(parentTag.getLong("id"));
            }
            if (SWCStringUtils.isNotEmpty(parentTagNumber)) {
                parentTagNumberSet.add(parentTagNumber);
            }
        }

        // 2.获取上级类别对应的统计类别
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_statisticstag");
        // 2.1只查询启用且允许增加下级类别的类别
        QFilter filter = new QFilter("enable", "=", "1");
        // Only enabled records that allow juniors are loaded, so a disabled or closed parent is
        // absent from the map and its children get the missing-parent error.
        filter.and(new QFilter(KEY_ENABLE_ADD_JUNIOR, "=", "1"));
        // 区分编码或id，可能重复，不考虑
        QFilter keyFilter;
        // When both sets have entries, the filter is number-in OR id-in; when only numbers exist,
        // it filters by number; otherwise it filters by id alone.
        if (!CollectionUtils.isEmpty(parentTagNumberSet) && !CollectionUtils.isEmpty(parentTagIdSet)) {
            keyFilter = new QFilter("number", "in", parentTagNumberSet);
            keyFilter.or(new QFilter("id", "in", parentTagIdSet));

        } else if(!CollectionUtils.isEmpty(parentTagNumberSet)){
            keyFilter = new QFilter("number", "in", parentTagNumberSet);
        } else {
            keyFilter = new QFilter("id", "in", parentTagIdSet);
        }

        filter.and(keyFilter);
        // The selected fields cover what the import checks read from a parent: number for the key,
        // createorg.id for the org test, and taglevel.level, areatype and country.id for
        // checkTagLevelAndParentTag.
        DynamicObject[] datas = helper.query("id,number,createorg.id,taglevel.level,areatype,country.id,parent.areatype,parent.country.id,longnumber",
                new QFilter[]{filter});
        for (DynamicObject data : datas) {
            // Records are keyed by number even when they were matched by id, and checkImportData
            // looks parents up only by parenttagnumber.
            dependonTagMap.put(data.getString("number"), data);
        }

        return dependonTagMap;
    }

    /**
     * 校验区域类型和适用国家：
     *      区域类型为1时清空国家/地区，否则国家/地区不能为空
     * @param dataEntity 数据
     * @return 校验是否通过
     */
    private boolean checkAreaTypeAndCountry(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();

        String areaType = data.getString("areatype");
        DynamicObject country = data.getDynamicObject("country");

        // Area type "1" clears country on the entity itself, so the saved row loses any supplied
        // country. Any other value, including empty, requires a country.
        if ("1".equals(areaType)) {
            // 区域类型为1，清空国家/地区
            data.set("country", null);
        } else {
            // 其他区域类型，国家/地区不能为空
            if (country == null) {
                String errorMsg = ResManager.loadKDString("请正确填写国家/地区内容。",
                        "StatisticsTagSaveValidator_1", "swc-hsbs-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
                return false;
            }
        }

        return true;
    }

    /**
     * 校验类别的层级和上级类别：
     * （1）类别层级须为上级类别的类别层级加一
     * （2）上级类别区域类型为2时，国家/地区须与上级类别一致
     *
     * @param dataEntity   数据
     * @param parentTag 上级类别数据
     * @return 校验是否通过
     */
    private boolean checkTagLevelAndParentTag(ExtendedDataEntity dataEntity,
                                              DynamicObject parentTag) {
        DynamicObject data = dataEntity.getDataEntity();
        // 类别层级
        DynamicObject tagLevel = data.getDynamicObject(KEY_TAG_LEVEL);

        // checkImportData handles level-1 rows before calling this method, so this branch is not
        // taken from that caller.
        if (tagLevel.getInt(KEY_LEVEL) == 1) {
            // 层级1的上级类别编码不用判断
            return true;
        }

        int parentTagLevel = parentTag.getInt(KEY_TAG_LEVEL + "." + KEY_LEVEL);
        // For example, a parent at level 2 requires this row to be level 3, so a level-4 row under
        // it fails.
        if (parentTagLevel + 1 != tagLevel.getInt(KEY_LEVEL)) {
            // 层级与上级不匹配
            String errorMsg = ResManager.loadKDString("上级类别的类别层级与薪酬项目统计类别的类别层级不匹配，应填写当前层级的上一级类别，请重新检查后再引入数据。",
                    "StatisticsTagSaveValidator_2", "swc-hsbs-opplugin", new Object[0]);
            addErrorMessage(dataEntity, errorMsg);
            return false;
        }

        String areaType = parentTag.getString("areatype");
        // Only an area type "2" parent forces a matching country.id; with other area types,
        // country is not compared.
        if ("2".equals(areaType)
                && parentTag.getLong("country.id") != data.getLong("country.id")) {
            // 上级类别区域类型为2时，国家/地区要相同
            String errorMsg = ResManager.loadKDString("上级类别的国家/地区与薪酬项目统计类别的国家/地区不匹配，请重新检查后再引入数据。",
                    "StatisticsTagSaveValidator_3", "swc-hsbs-opplugin", new Object[0]);
            addErrorMessage(dataEntity, errorMsg);
            return false;
        }

        return true;
    }

    /**
     * Name is checked before number, so a row with both problems reports only the name error. Both
     * callers use the returned boolean to skip the remaining checks for that row.
     */
    private boolean checkNumberAndName(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();

        String name = data.getString("name");
        if (StringCheckUtils.checkNameIsContainSpecialChar(name)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("名称不能包含特殊字符（[、]）。",
                    "StatisticsTagSaveValidator_6", "swc-hsbs-opplugin", new Object[0]));
            return false;
        }

        String number = data.getString("number");
        if (StringCheckUtils.checkNumberIsContainJavaVariableForbidChar(number)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("编码不能包含空格和特殊字符。",
                    "StatisticsTagSaveValidator_7", "swc-hsbs-opplugin", new Object[0]));
            return false;
        }

        return true;
    }
}
