/*
 * Maintains the hierarchy of "hsbs_statisticstag" records across save and delete. Before the save
 * transaction, level is copied from taglevel.level and the parent is cleared on level-1 tags. At
 * the end of the save transaction, each tag's parenttagnumber is resolved to a parent. The tag's
 * parent, longnumber and fullname are then rebuilt, and isleaf is recomputed for its old and new
 * parents. After a delete, each tag's cache entry keyed by its longnumber is evicted.
 */
package kd.swc.hsbs.opplugin.web.basedata.statisticstag;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.business.statistictag.StatisticsTagHelper;
import kd.swc.hsbs.opplugin.validator.basedata.statisticstag.StatisticsTagSaveValidator;

/**
 * hsbs_statisticstag 代算记薪核算任务标签
 *
 */
public class StatisticsTagSaveOp extends SWCDataBaseOp {

	private static final String KEY_LONG_NUMBER = "longnumber";
	private static final String KEY_FULL_NAME = "fullname";
	private static final String KEY_PARENT_TAG = "parent";
	private static final String KEY_IS_LEAF = "isleaf";
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {

		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add(KEY_LONG_NUMBER);
		fieldKeys.add("taglevel.level");
		fieldKeys.add("level");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new StatisticsTagSaveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
		super.beforeExecuteOperationTransaction(args);
		DynamicObject[] dataEntities = args.getDataEntities();
		// 处理上级代算记薪核算任务标签字段
		if ("save".equals(args.getOperationKey())) {
			for (DynamicObject dynamicObject : dataEntities) {
				// Level-1 tags are roots, so any parent value they carry is dropped.
				if (dynamicObject.getInt("taglevel.level") == 1) {
					dynamicObject.set(KEY_PARENT_TAG, null);
				}
				dynamicObject.set("level", dynamicObject.getInt("taglevel.level"));
			}
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs args) {
		if ("save".equals(args.getOperationKey())) {
			// Parent linking uses the saved tags' ids, so it runs here, at the end of the save
			// transaction.
			setParentTag(args);
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs args) {
		if ("delete".equals(args.getOperationKey())) {
			for (DynamicObject data : args.getDataEntities()) {
				// A deleted tag's cached entry is evicted by its long number.
				StatisticsTagHelper.removeCache(data.getString(KEY_LONG_NUMBER));
			}
		}
	}

	private void setParentTag(EndOperationTransactionArgs args) {
		// 按上级任务标签编码统一刷新父任务标签相关的字段
		Map<Long, String> parentNumberMap = new HashMap<>(args.getDataEntities().length);
		for (DynamicObject data : args.getDataEntities()) {
			if (data.getInt("taglevel.level") != 1
					&& SWCStringUtils.isNotEmpty(data.getString("parenttagnumber"))) {
				parentNumberMap.put(data.getLong("id"), data.getString("parenttagnumber"));
			}
		}
		if (parentNumberMap.size() == 0) {
			return;
		}

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_statisticstag");
		QFilter filter = new QFilter("number", "in", parentNumberMap.values());
		// One query fetches both the candidate parents (matched by number) and the saved child
		// tags (matched by id). Ascending level order puts a parent ahead of its children.
		filter.or(new QFilter("id", "in", parentNumberMap.keySet()));
		DynamicObject[] tags = helper.query("id,parent.id,number,name,isleaf,longnumber,fullname", new QFilter[] { filter },
				"taglevel.level asc");

		Set<Long> affectedIdSet = new HashSet<>(tags.length);
		// Assumes the numbers in the result are distinct, since Collectors.toMap throws on a
		// repeated key. The map holds the same objects as tags, so a parent rebuilt earlier in the
		// loop passes its new long number to its children.
		Map<String, DynamicObject> parentTagMap = Arrays.stream(tags)
				.collect(Collectors.toMap(data -> data.getString("number"), data -> data));
		for (DynamicObject tag : tags) {
			String parentNumber = parentNumberMap.get(tag.getLong("id"));
			// Rows fetched only as parents are not in the map and are left unchanged.
			if (SWCStringUtils.isEmpty(parentNumber)) {
				continue;
			}
			DynamicObject parentTag = parentTagMap.get(parentNumber);
			if (parentTag == null) {
				continue;
			}
			// 原有上级任务标签 需要刷新是否为末级
			if (tag.getLong("parent.id") != 0L) {
				// The previous parent may have lost its last child, so its isleaf flag is
				// recomputed later.
				affectedIdSet.add(tag.getLong("parent.id"));
			}
			// 修改父项id,长编码,全称
			tag.set(KEY_PARENT_TAG, parentTag.getLong("id"));
			// For example, a parent with longnumber "A.B" and a child numbered "C" give "A.B.C".
			// Fullname is built the same way from names.
			tag.set(KEY_LONG_NUMBER, parentTag.getString(KEY_LONG_NUMBER) + '.' + tag.getString("number"));
			tag.set(KEY_FULL_NAME, parentTag.getString(KEY_FULL_NAME) + '.' + tag.getString("name"));
			// 现有上级任务标签 需要刷新是否为末级
			affectedIdSet.add(parentTag.getLong("id"));
		}
		helper.update(tags);
		if (CollectionUtils.isEmpty(affectedIdSet)) {
			return;
		}

		// 刷新是否末级
		DynamicObjectCollection othersTags = helper.queryOriginalCollection("parent.id",
				new QFilter[] { new QFilter(KEY_PARENT_TAG, "in", affectedIdSet) });
		// Collects every affected id that still has at least one child. For example, an old parent
		// whose only child moved away ends up with isleaf "1".
		Set<Long> refIdSet = othersTags.stream().map(othersTag -> othersTag.getLong("parent.id")).collect(Collectors.toSet());
		DynamicObject[] affectedTags = helper.query("id,isleaf",
				new QFilter[] { new QFilter("id", "in", affectedIdSet) });
		for (DynamicObject affectedTag : affectedTags) {
			if (refIdSet.contains(affectedTag.getLong("id"))) {
				affectedTag.set(KEY_IS_LEAF, "0");
			} else {
				affectedTag.set(KEY_IS_LEAF, "1");
			}
		}
		// Flags only the affected parents; the isleaf values of the saved tags are not touched
		// here.
		helper.update(affectedTags);
	}
}
