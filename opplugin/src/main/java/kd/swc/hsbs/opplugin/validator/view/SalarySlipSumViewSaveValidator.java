/*
 * Checks salary slip summary views before save and adds fatal messages to each view's data entity.
 * validate first requires at least one group, and a non-empty display name on every group and on
 * every item, stopping at the first blank name. Only then does checkEntryEntity look for repeated
 * group names. checkSubEntryEntity then walks the groups it returns and looks for empty groups,
 * blank items, missing salary items and repeated item names. Both repeat checks use findElement,
 * which compares one row against the whole list, and messages accumulate so one view can get
 * several.
 */
package kd.swc.hsbs.opplugin.validator.view;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang.StringUtils;

/**
 * 工资条视图汇总视图的保存校验
 */
public class SalarySlipSumViewSaveValidator extends SWCDataBaseValidator {

	// 字段
	private static final String SUB_GROUP_DISPLAY_NAME = "subgroupdisplayname";
	private static final String GROUP_DISPLAY_NAME = "groupdisplayname";
	// 子单据体
	private static final String SUBENTRYENTITY = "subentryentity";

	/**
	 * Each group needs a non-empty display name, and so does each of its items. The first blank
	 * name adds one message and moves on to the next view, so nothing after it runs for this one.
	 */
	@Override
	public void validate(){
		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		nextView:
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject viewObj = dataEntity.getDataEntity();
			DynamicObjectCollection dynamicObjectCollection = viewObj.getDynamicObjectCollection("entryentity");
			// A missing or empty group list gets the group-required message, and no further checks
			// run for this view.
			if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请至少添加一个薪酬项目分组。", "SalarySlipSumViewSaveValidator_0", "swc-hsbs-opplugin", new Object[0]));
				continue;
			}

			// 检查显示名称不能为空
			for (DynamicObject dynamicObject : dynamicObjectCollection) {
				if (SWCStringUtils.isEmpty(dynamicObject.getString(GROUP_DISPLAY_NAME))) {
					this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“显示名称”。", "SalarySlipSumViewSaveValidator_6", "swc-hsbs-opplugin", new Object[0]));
					continue nextView;
				}
				DynamicObjectCollection subEntryEntity = dynamicObject.getDynamicObjectCollection(SUBENTRYENTITY);
				for (DynamicObject object : subEntryEntity) {
					if (SWCStringUtils.isEmpty(object.getString(SUB_GROUP_DISPLAY_NAME))) {
						this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写“显示名称”。", "SalarySlipSumViewSaveValidator_6", "swc-hsbs-opplugin", new Object[0]));
						continue nextView;
					}
				}
			}

			// 校验主分录
			DynamicObjectCollection entryEntity = this.checkEntryEntity(dataEntity, viewObj);

			// A null result means the group list was empty and its message is already added, so
			// the item checks would have nothing to walk.
			if (entryEntity != null) {
				// 校验子分录
				this.checkSubEntryEntity(dataEntity, entryEntity);
			}

		}

	}

	/**
	 * 校验子分录的数据
	 * @param dataEntity 扩展数据实体
	 * @param entryEntity 分录数据
	 */
	private void checkSubEntryEntity(ExtendedDataEntity dataEntity, DynamicObjectCollection entryEntity) {
		// Problem group names are gathered across all groups into insertion-ordered sets, so each
		// message names a group once, in the order first met; e.g. two blank items under group A
		// and one under group B give one message naming A，B.
		Set<String> emptyNameSet = new LinkedHashSet<>();
		Set<String> emptySalaryItemSet = new LinkedHashSet<>();
		List<DynamicObject> subDyObjList = new ArrayList<>();
		for (DynamicObject dynamicObject : entryEntity) {
			// 获取子分录数据
			DynamicObjectCollection subEntryEntity = dynamicObject.getDynamicObjectCollection(SUBENTRYENTITY);
			// 子分录为空
			if (CollectionUtils.isEmpty(subEntryEntity)) {
				String groupDisplayName = dynamicObject.getString(GROUP_DISPLAY_NAME);
				// 分组名称为空不做校验
				if(!SWCStringUtils.isEmpty(groupDisplayName)){
					// Each group that has no items gets its own message at once; a group with a
					// blank name gets none.
					String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("薪酬项目分组“%s”下无薪酬项目，请添加。", "SalarySlipSumViewSaveValidator_1", "swc-hsbs-opplugin", new Object[0]), groupDisplayName);
					this.addFatalErrorMessage(dataEntity, errorMessage);
				}
				// 下一条校验
				continue;
			}
			// 有数据， 检查显示名称
			for (DynamicObject subDyObj : subEntryEntity) {
				if (SWCStringUtils.isEmpty(subDyObj.getString(SUB_GROUP_DISPLAY_NAME))) {
					// 获取父分录
					DynamicObject parentDyObj = (DynamicObject)subDyObj.getParent();
					String entryDisplayName = parentDyObj.getString(GROUP_DISPLAY_NAME);
					// 记录有问题的分组名称
					emptyNameSet.add(entryDisplayName);
					// The continue keeps this row out of subDyObjList, so rows lacking a name or a
					// salary item never take part in the repeat check.
					continue;
				}
				// The name check runs first, so a row missing both its name and its salary item is
				// counted only under blank names.
				if (subDyObj.getDynamicObject("salaryitem") == null) {
					// 获取父分录
					DynamicObject parentDyObj = (DynamicObject)subDyObj.getParent();
					String entryDisplayName = parentDyObj.getString(GROUP_DISPLAY_NAME);
					// 记录有问题的分录名称
					emptySalaryItemSet.add(entryDisplayName);
					continue;
				}
				// 加入到检查重复的条目中
				subDyObjList.add(subDyObj);
			}
		}
		if (!emptyNameSet.isEmpty()) {
			String emptyName = StringUtils.join(emptyNameSet.toArray(), "，");
			String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("薪酬项目分组“%s”下存在显示名称为空的薪酬项目，请填写。", "SalarySlipSumViewSaveValidator_2", "swc-hsbs-opplugin", new Object[0]), emptyName);
			this.addFatalErrorMessage(dataEntity, errorMessage);
		}
		if (!emptySalaryItemSet.isEmpty()) {
			String emptyName = StringUtils.join(emptySalaryItemSet.toArray(), "，");
			String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("薪酬项目分组“%s”下存在薪酬项目为空。原薪酬项目已被禁用，请重新选择。", "SalarySlipSumViewSaveValidator_3", "swc-hsbs-opplugin", new Object[0]), emptyName);
			this.addFatalErrorMessage(dataEntity, errorMessage);
		}

		// Each kept item is compared with every other kept item from all groups, so the same name
		// under two different groups also counts as a repeat; e.g. item X in groups A and B gives
		// one message listing “X” once.
		Set<String> duplicatedSet = new LinkedHashSet<>();
		for (int i = 0; i < subDyObjList.size(); i++) {
			DynamicObject element = subDyObjList.get(i);
			int elementIndex = this.findElement(subDyObjList, element, SUBENTRYENTITY);
			if (elementIndex != -1) {
				String duplicatedName = "“" + element.getString(SUB_GROUP_DISPLAY_NAME) + "”";
				duplicatedSet.add(duplicatedName);
			}
		}
		if (!duplicatedSet.isEmpty()) {
			String duplicatedStr = StringUtils.join(duplicatedSet.toArray(), "，");
			String tipMessage = String.format(Locale.ROOT, ResManager.loadKDString("薪酬项目显示名称%s重复，请修改。", "SalarySlipSumViewSaveValidator_4", "swc-hsbs-opplugin", new Object[0]), duplicatedStr);
			this.addFatalErrorMessage(dataEntity, tipMessage);
		}
	}

	/**
	 * 检查主分录数据并返回分录数据
	 * @param dataEntity 扩展实体
	 * @param viewObj 视图实体
	 * @return 分录集合
	 */
	private DynamicObjectCollection checkEntryEntity(ExtendedDataEntity dataEntity, DynamicObject viewObj) {
		// 必录性校验
		DynamicObjectCollection entryEntity = viewObj.getDynamicObjectCollection("entryentity");
		if (entryEntity == null || entryEntity.isEmpty()) {
			this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请至少添加一个薪酬项目分组。", "SalarySlipSumViewSaveValidator_0", "swc-hsbs-opplugin", new Object[0]));
			return null;
		}

		// The same pairwise scan is run over the groups; findElement's index is only tested
		// against -1, and the set keeps each repeated name once however many copies exist.
		Set<String> duplicatedSet = new LinkedHashSet<>();
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject dynamicObject = entryEntity.get(i);
			int elementIndex = this.findElement(entryEntity, dynamicObject, "entryentity");
			if (elementIndex != -1) {
				String duplicatedName = "“" + dynamicObject.getString(GROUP_DISPLAY_NAME) + "”";
				duplicatedSet.add(duplicatedName);
			}

		}
		if (!duplicatedSet.isEmpty()) {
			String duplicatedStr = StringUtils.join(duplicatedSet.toArray(), "，");
			String tipMessage = String.format(Locale.ROOT, ResManager.loadKDString("薪酬项目分组显示名称%s重复，请修改。", "SalarySlipSumViewSaveValidator_5", "swc-hsbs-opplugin", new Object[0]), duplicatedStr);
			this.addFatalErrorMessage(dataEntity, tipMessage);
		}
		return entryEntity;
	}

	/**
	 * 查找与元素显示名称相同、行号不同的条目
	 * @return 未找到-1，有返回下标
	 */
	private int findElement (List<DynamicObject> coll,DynamicObject element,String findType)
	{
		// Returns the index of the first other row that shares the element's display name, or -1;
		// callers only use it as found or not found.
		if (coll==null)
			return -1;
		if ("entryentity".equals(findType))
		{
			String elementGroupName = element.getString(GROUP_DISPLAY_NAME);
			// A blank group name is never reported as repeated, and candidate rows with blank
			// names are passed over as well.
			if(SWCStringUtils.isEmpty(elementGroupName))
				return -1;

			int length = coll.size();
			for (int i = 0; i < length; i++) {
				DynamicObject dynamicObject = coll.get(i);
				String entryDisplayName = dynamicObject.getString(GROUP_DISPLAY_NAME);
				if (!SWCStringUtils.isEmpty(entryDisplayName)) {
					// Rows are told apart from the element by their seq value, so the element
					// never matches itself.
					if (element.getInt("seq") == dynamicObject.getInt("seq")) {
						continue;
					}
					if (elementGroupName.equals(entryDisplayName)) {
						return i;
					}
				}
			}
		}
		else if(SUBENTRYENTITY.equals(findType)){
			// The name is non-blank here, because callers only pass rows whose name was already
			// found non-empty, so equals is called on a real string.
			String elementItemName = element.getString(SUB_GROUP_DISPLAY_NAME);

			int length = coll.size();
			for(int i=0; i<length; i++){
				DynamicObject  dynamicObject = coll.get(i);
				String entryDisplayName = dynamicObject.getString(SUB_GROUP_DISPLAY_NAME);
				// Item rows of different groups share seq values, so a row is told from itself as the same
				// object.
				if(element == dynamicObject){
					continue;
				}
				if(elementItemName.equals(entryDisplayName)){
					return i;
				}
			}
		}

		// No match, or a findType other than the two entry names, gives -1.
		return -1;
	}
}
