/*
 * Checks salary slip views before save and adds a fatal message to the data entity for every rule
 * broken, without stopping at the first. For each view, validate runs in order the mail body
 * check, the group check in checkEntryEntity, the item check in checkSubEntryEntity on the groups
 * it returns, the query duration check and the message template check. The group and item checks
 * share findElement to spot repeats: groups by display name, and items by display name or by
 * salary item. The group check also caps how many groups may be flagged for the top of the
 * self-service summary.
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
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

import org.apache.commons.lang.StringUtils;

/**
 * 工资条视图保存时的校验器
 *
 */
public class SalarySlipViewSaveValidator extends SWCDataBaseValidator {

	// 字段
	private static final String SALARYITEM = "salaryitem";
	private static final String ENTRYENTITY = "entryentity";
	private static final String ITEMDISPLAYNAME = "itemdisplayname";
	private static final String GROUPDISPLAYNAME = "groupdisplayname";
	// 子单据体
	private static final String SUBENTRYENTITY = "subentryentity";

	/**
	 * The checks are independent apart from the item check, which needs the group list; a view
	 * with no groups still runs the duration and template checks.
	 */
	@Override
	public void validate(){
		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject viewObj = dataEntity.getDataEntity();
			// 邮件内容校验
			checkEmailContent(dataEntity, viewObj);

			// 校验主分录
			DynamicObjectCollection entryEntity = this.checkEntryEntity(dataEntity, viewObj);

			if (entryEntity != null) {
				// 校验子分录
				this.checkSubEntryEntity(dataEntity, entryEntity);
			}

			//校验查询时长
			checkQueryDuration(dataEntity,viewObj);

			//校验推送后为是，消息模板不能为空
			checkMsgTplMustInput(dataEntity,viewObj);
		}

	}

	/**
	 * When push notification is on, an absent or empty message template collection is a fatal
	 * error; when it is off, nothing is checked.
	 */
	private void checkMsgTplMustInput(ExtendedDataEntity dataEntity, DynamicObject viewObj) {
		boolean ispushnotify = viewObj.getBoolean("ispushnotify");
		if(ispushnotify) {
			DynamicObjectCollection msgtemplate = viewObj.getDynamicObjectCollection("msgtemplate");
			if(msgtemplate == null || msgtemplate.size() == 0) {
				String errorMessage = ResManager.loadKDString("“消息模板”不能为空，请填写。", "SalarySlipViewSaveValidator_15", "swc-hsbs-opplugin", new Object[0]);
				this.addFatalErrorMessage(dataEntity, errorMessage);
			}
		}
	}

	/**
	 * When the duration is not unlimited, a query duration of zero adds the range message; any
	 * other value passes this check.
	 */
	private void checkQueryDuration(ExtendedDataEntity dataEntity, DynamicObject viewObj) {
		boolean isunlimited = viewObj.getBoolean("isunlimited");
		if(!isunlimited) {
			int validDuration = viewObj.getInt("queryduration");
			if(validDuration == 0) {
				String errorMessage = ResManager.loadKDString("“查询时长”字段超出数值范围(0,366]，请修改","SalarySlipViewSaveValidator_13", "swc-hsbs-opplugin", new Object[0]);
				this.addFatalErrorMessage(dataEntity, errorMessage);
			}
		}
	}

	/**
	 * 校验子分录的数据
	 * @param dataEntity 扩展数据实体
	 * @param entryEntity 分录数据
	 */
	private void checkSubEntryEntity(ExtendedDataEntity dataEntity, DynamicObjectCollection entryEntity) {
		// Problem group names are collected across all groups in insertion order, so each message
		// names each group once; rows with a blank name or a missing salary item are left out of
		// the repeat check.
		Set<String> emptyNameSet = new LinkedHashSet<>();
		Set<String> emptySalaryItemSet = new LinkedHashSet<>();
		List<DynamicObject> subDyObjList = new ArrayList<>();
		for (DynamicObject dynamicObject : entryEntity) {
			// 获取子分录数据
			DynamicObjectCollection subEntryEntity = dynamicObject.getDynamicObjectCollection(SUBENTRYENTITY);
			// 子分录为空
			if (subEntryEntity == null || subEntryEntity.isEmpty()) {
				String groupDisplayName = dynamicObject.getString(GROUPDISPLAYNAME);
				// 分组名称为空不做校验
				if(!SWCStringUtils.isEmpty(groupDisplayName)){
					String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("薪酬项目分组“%s”下无薪酬项目，请添加。", "SalarySlipViewSaveValidator_1", "swc-hsbs-opplugin", new Object[0]), groupDisplayName);
					this.addFatalErrorMessage(dataEntity, errorMessage);
				}
				// 下一条校验
				continue;
			}
			// 有数据， 检查显示名称
			for (DynamicObject subDyObj : subEntryEntity) {
				// The branches are exclusive: a row with a blank name is counted only there even
				// if its salary item is also missing, and only rows passing both tests go to
				// subDyObjList.
				if (SWCStringUtils.isEmpty(subDyObj.getString(ITEMDISPLAYNAME))) {
					// 获取父分录
					DynamicObject parentDyObj = (DynamicObject)subDyObj.getParent();
					String entryDisplayName = parentDyObj.getString(GROUPDISPLAYNAME);
					// 记录有问题的分组名称
					emptyNameSet.add(entryDisplayName);
				} else if (subDyObj.getDynamicObject(SALARYITEM) == null) {
					// 获取父分录
					DynamicObject parentDyObj = (DynamicObject)subDyObj.getParent();
					String entryDisplayName = parentDyObj.getString(GROUPDISPLAYNAME);
					// 记录有问题的分录名称
					emptySalaryItemSet.add(entryDisplayName);
				} else {
					// 加入到检查重复的条目中
					subDyObjList.add(subDyObj);
				}
			}
		}
		if (!emptyNameSet.isEmpty()) {
			String emptyName = StringUtils.join(emptyNameSet.toArray(), "，");
			String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("薪酬项目分组“%s”下存在显示名称为空的薪酬项目，请填写。", "SalarySlipViewSaveValidator_5", "swc-hsbs-opplugin", new Object[0]), emptyName);
			this.addFatalErrorMessage(dataEntity, errorMessage);
		}
		if (!emptySalaryItemSet.isEmpty()) {
			String emptyName = StringUtils.join(emptySalaryItemSet.toArray(), "，");
			String errorMessage = String.format(Locale.ROOT, ResManager.loadKDString("薪酬项目分组“%s”下存在薪酬项目为空。原薪酬项目已被禁用，请重新选择。", "SalarySlipViewSaveValidator_14", "swc-hsbs-opplugin", new Object[0]), emptyName);
			this.addFatalErrorMessage(dataEntity, errorMessage);
		}

		Set<String> duplicatedSet = new LinkedHashSet<>();
		// Repeats are sought across the items of every group at once, so two items in different
		// groups with the same name or the same salary item are both reported; e.g. items X and Y
		// pointing at one salary item put “X” and “Y” in the message.
		for (int i = 0; i < subDyObjList.size(); i++) {
			DynamicObject element = subDyObjList.get(i);
			int elementIndex = this.findElement(subDyObjList, element, i, SUBENTRYENTITY);
			if (elementIndex != -1) {
				String duplicatedName = "“" + element.getString(ITEMDISPLAYNAME) + "”";
				duplicatedSet.add(duplicatedName);
			}
		}
		if (!duplicatedSet.isEmpty()) {
			String duplicatedStr = StringUtils.join(duplicatedSet.toArray(), "，");
			String tipMessage = String.format(Locale.ROOT, ResManager.loadKDString("显示名称%s重复，请修改。", "SalarySlipViewSaveValidator_9", "swc-hsbs-opplugin", new Object[0]), duplicatedStr);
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
		DynamicObjectCollection entryEntity = viewObj.getDynamicObjectCollection(ENTRYENTITY);
		if (entryEntity == null || entryEntity.isEmpty()) {
			this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请至少添加一个薪酬项目分组", "SalarySlipViewSaveValidator_0", "swc-hsbs-opplugin", new Object[0]));
			return null;
		}
		Set<String> duplicatedSet = new LinkedHashSet<>();
		int count = 0;
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject dynamicObject = entryEntity.get(i);
			int elementIndex = this.findElement(entryEntity, dynamicObject, i, ENTRYENTITY);
			if (elementIndex != -1) {
				String duplicatedName = "“" + dynamicObject.getString(GROUPDISPLAYNAME) + "”";
				duplicatedSet.add(duplicatedName);
			}

			// count tracks groups flagged for both auto summary and top display; the ninth and
			// each later such group adds its own message, so ten such groups give two identical
			// messages.
			if (dynamicObject.getBoolean("isautoendsummary") && dynamicObject.getBoolean("isautoendtopshow")) {
				if (count >= 8) {
					this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("自助端顶部最多只能显示8个薪酬项目分组", "SalarySlipViewSaveValidator_11", "swc-hsbs-opplugin", new Object[0]));
				}

				++count;
			}
		}

		if (!duplicatedSet.isEmpty()) {
			String duplicatedStr = StringUtils.join(duplicatedSet.toArray(), "，");
			String tipMessage = String.format(Locale.ROOT, ResManager.loadKDString("薪酬项目分组显示名称%s重复，请修改。", "SalarySlipViewSaveValidator_10", "swc-hsbs-opplugin", new Object[0]), duplicatedStr);
			this.addFatalErrorMessage(dataEntity, tipMessage);
		}
		return entryEntity;
	}

	/**
	 * 邮件内容校验
	 * issendbymail字段为是才做校验，否则不做校验
	 * @param dataEntity 扩展实体
	 * @param viewObj 视图实体
	 */
	private void checkEmailContent(ExtendedDataEntity dataEntity, DynamicObject viewObj) {
		boolean mailFlag = viewObj.getBoolean("issendbymail");
		if(mailFlag){
			String emailContent = viewObj.getString("emailcontent");
			// The return ends only this check; validate still runs the others for the view.
			if (SWCStringUtils.isEmpty(emailContent)) {
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("邮件正文不能为空。", "SalarySlipViewSaveValidator_2", "swc-hsbs-opplugin", new Object[0]));
				return;
			}
		}
	}

	/**
	 * 重复数据检查
	 * @param coll 集合
	 * @param element 检查元素
	 * @param except 当前元素索引（未参与比较）
	 * @param findType 分录类型
	 * @return 未找到-1，有返回下标
	 */
	private int findElement (List<DynamicObject> coll, DynamicObject element, int except, String findType)
	{
		if (coll==null)
			return -1;
		if (ENTRYENTITY.equals(findType))
		{
			// A blank group name is never reported as repeated, and candidate rows with blank
			// names are skipped.
			String elementGroupName = element.getString(GROUPDISPLAYNAME);
			if(SWCStringUtils.isEmpty(elementGroupName))
				return -1;

			int length = coll.size();
			for (int i = 0; i < length; i++) {
				DynamicObject  dynamicObject = coll.get(i);
				String entryDisplayName = dynamicObject.getString(GROUPDISPLAYNAME);
				if(!SWCStringUtils.isEmpty(entryDisplayName)){
					// The equals test keeps the row from matching itself.
					if(elementGroupName.equals(entryDisplayName) && !element.equals(dynamicObject))
						return i;
				}
			}
		}
		else if(SUBENTRYENTITY.equals(findType)){
			String elementItemName = element.getString(ITEMDISPLAYNAME);
			// salaryItemObj is non-null here because callers pass only rows whose salary item was
			// present, so equals can be called on it.
			DynamicObject salaryItemObj = element.getDynamicObject(SALARYITEM);
			int length = coll.size();
			for(int i=0; i<length; i++){
				DynamicObject  dynamicObject = coll.get(i);
				DynamicObject subEntrySalObj = dynamicObject.getDynamicObject(SALARYITEM);
				String entryDisplayName = dynamicObject.getString(ITEMDISPLAYNAME);
				// 显示名称相同或薪酬项目相同即视为重复
				if((elementItemName.equals(entryDisplayName) || salaryItemObj.equals(subEntrySalObj)) && !dynamicObject.equals(element)){
					return i;
				}
			}
		}

		// No match, or a findType other than the two entry names, gives -1.
		return -1;
	}

}
