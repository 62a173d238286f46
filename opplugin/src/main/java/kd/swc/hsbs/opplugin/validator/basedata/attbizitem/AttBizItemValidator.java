/*
 * Validates attendance business item records during the save, submit and delete operations, adding
 * a fatal error message to each entity that breaks a rule. For save and submit it first loads, in
 * one query, the stored copies of the incoming records whose enable value is "1" or "10", keyed by
 * id. checkEnabledModify compares each incoming record with its stored copy, and only when no
 * locked field changed do the per-type value checks, the calculation-method check and the name
 * check run. Save also runs the import checks, which reject settings that do not fit the chosen
 * data type and guard the country/region fields, unless the operation variable "save" is "true".
 * The stored-record map is built once per validate call and passed down instead of being kept in a
 * field.
 */
package kd.swc.hsbs.opplugin.validator.basedata.attbizitem;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.StringCheckUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.common.enums.DataTypeEnum;

/**
 * @description: 考勤业务项目校验器
 */
public class AttBizItemValidator extends SWCDataBaseValidator {
	@Override
	public void validate() {
		// The base validator's checks run first; the checks below only add further messages to the
		// same entities.
		super.validate();
		String operateKey = this.getOperateKey();
		ExtendedDataEntity[] dataEntities = getDataEntities();
		Map<Long, DynamicObject> allDataMap = null;
		// Any other operation key falls through with no extra checks, so allDataMap stays null and
		// is never read.
		switch (operateKey) {
			case "save":{
				allDataMap = getAllDataMap(dataEntities);
				saveValidator(allDataMap);
				// Runs after saveValidator, so one entity can collect both the save messages and
				// the import messages in a single pass.
				checkImportData(allDataMap);
				break;
			}
			case "submit":{
				allDataMap = getAllDataMap(dataEntities);
				saveValidator(allDataMap);
				break;
			}
			case "delete":{
				deleteValidator(dataEntities);
				break;
			}
		}
	}

	private void checkImportData(Map<Long, DynamicObject> allDataMap) {
		Map<String, String> variables = this.getOption().getVariables();
		String isSave = variables.get("save");
		// 操作参数 save 为 true 时跳过以下校验
		if (StringUtils.equals(isSave, Boolean.TRUE.toString())) {
			return;
		}
		// Each entity is looked up by id in the stored-record map; new records and records whose
		// stored enable value is not "1" or "10" get null here.
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();

			// A null stored record makes checkAreaType skip the unchanged-country rules and apply
			// only the type-versus-country consistency rule.
			checkAreaType(allDataMap.get(data.getLong("id")), data, dataEntity);
			checkImportVal(allDataMap.get(data.getLong("id")), data, dataEntity);
		}
	}

	/**
	 * Each block rejects a field that is filled in while the data type is not the one that uses
	 * it. These checks do not return early, so a record can get up to four messages. A datalength
	 * of 0 and null dates count as not set.
	 */
	private void checkImportVal(DynamicObject oldData, DynamicObject data, ExtendedDataEntity dataEntity) {
		long datatypeId = data.getLong("datatype.id");
		if (datatypeId != DataTypeEnum.TEXT.getCode()) {
			int dataLength = data.getInt("datalength");
			if (dataLength != 0) {
				addMessage(dataEntity,
						ResManager.loadKDString("非文本类型不支持设置数据长度（更新引入请填写NULL）。",
								"BizItemValidator_36", "swc-hsbs-opplugin", new Object[0]),
						ErrorLevel.FatalError);
			}
		}
		// Example: a text item with inputmaxval 100 fails here, while one with both bounds 0 and
		// an empty scalelimit passes.
		if (datatypeId != DataTypeEnum.NUMBERIC.getCode()) {
			int inputmaxval = data.getInt("inputmaxval");
			int inputminval = data.getInt("inputminval");
			String scalelimit = data.getString("scalelimit");
			if (inputmaxval != 0 || inputminval != 0 || SWCStringUtils.isNotEmpty(scalelimit)) {
				addMessage(dataEntity,
						ResManager.loadKDString("非数值类型不支持设置最小/最大值和小数位数限制（更新引入请填写NULL）。",
								"BizItemValidator_33", "swc-hsbs-opplugin", new Object[0]),
						ErrorLevel.FatalError);
			}
		}
		if (datatypeId != DataTypeEnum.DATE.getCode()) {
			Date earliestDate = data.getDate("earliestdate");
			Date lastDate = data.getDate("lastdate");
			if (earliestDate != null || lastDate != null) {
				addMessage(dataEntity,
						ResManager.loadKDString("非日期类型不支持设置最早/最晚日期（更新引入请填写NULL）。",
								"BizItemValidator_34", "swc-hsbs-opplugin", new Object[0]),
						ErrorLevel.FatalError);
			}
		}
		// Only the amount type may carry currencies; an empty or null currency collection passes.
		if (datatypeId != DataTypeEnum.AMOUNT.getCode()) {
			final String currencyPropertyName = "currency";
			DynamicObjectCollection multiCurrencyColl =
					data.getDynamicObjectCollection(currencyPropertyName);
			if (multiCurrencyColl != null && multiCurrencyColl.size() > 0) {
				addMessage(dataEntity,
						ResManager.loadKDString("非金额类型不支持设置可输入币别（更新引入请填写NULL）。",
								"BizItemValidator_35", "swc-hsbs-opplugin", new Object[0]),
						ErrorLevel.FatalError);
			}
		}
	}

	/**
	 * An empty calculation method stops this check after one message, so the type rule below never
	 * runs on a blank value.
	 */
	private void checkParam(DynamicObject data, ExtendedDataEntity dataEntity) {
		long datatypeId = data.getLong("datatype.id");
		String consumemethod = data.getString("consumemethod");
		if (SWCStringUtils.isEmpty(consumemethod)) {
			addMessage(dataEntity,
					ResManager.loadKDString("计算取值方式必填。",
							"BizItemValidator_17", "swc-hsbs-opplugin", new Object[0]),
					ErrorLevel.FatalError);
			return;
		}
		// Numeric and amount items accept only code "5"; every other data type accepts only "1" or
		// "2", as the two messages state.
		if (datatypeId == DataTypeEnum.NUMBERIC.getCode() || datatypeId == DataTypeEnum.AMOUNT.getCode()) {
			if (!SWCStringUtils.equals(consumemethod, "5")) {
				addMessage(dataEntity,
						ResManager.loadKDString("数据类型为数值、金额时，计算取值方式只能选择汇总。",
								"AttBizItemValidator_1", "swc-hsbs-opplugin", new Object[0]),
						ErrorLevel.FatalError);
			}
		} else {
			if (!SWCStringUtils.equals(consumemethod, "1") && !SWCStringUtils.equals(consumemethod, "2")) {
				addMessage(dataEntity,
						ResManager.loadKDString("数据类型为文本、日期时，计算取值方式只能选择最新、最早。",
								"BizItemValidator_18", "swc-hsbs-opplugin", new Object[0]),
						ErrorLevel.FatalError);
			}
		}
	}

	/**
	 * Runs for both save and submit; the field checks are skipped for a record whose locked-field
	 * check already failed, so it never gets more than one of those messages.
	 */
	private void saveValidator(Map<Long, DynamicObject> allDataMap) {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			boolean enableModify = checkEnabledModify(dataEntity, allDataMap);
			if (enableModify) {
				checkData(data, dataEntity);
				checkParam(data, dataEntity);
				// The character set rejected is the one named in the message, and the rule is
				// applied by StringCheckUtils.
				if (StringCheckUtils.checkNameIsContainSpecialChar(data.getString("name"))) {
					addMessage(dataEntity, ResManager.loadKDString("名称不能包含特殊字符（[【、】]）。", "BizItemValidator_6",
							"swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
				}
			}
		}
	}

	/**
	 * Picks the branch by comparing the data type's display name with each enum's description, so
	 * a record with no data type name passes without any check.
	 */
	private void checkData(DynamicObject data, ExtendedDataEntity dataEntity) {
		//数据类型校验
		String dataType = data.getString("datatype.name");
		if (SWCStringUtils.isEmpty(dataType)) {
			return;
		}
		if (dataType.equals(DataTypeEnum.TEXT.getDesc())) {
			Integer dataLength = (Integer) data.get("datalength");
			// The allowed range is 1 to 255: a null, 0 or 256 length is rejected, 255 is accepted.
			if (dataLength == null || dataLength <= 0 || dataLength > 255) {
				String strErrorMsg = ResManager.loadKDString("数据类型为文本时，数据长度的数值范围为(0,255]。", "BizItemValidator_3",
						"swc-hsbs-opplugin", new Object[0]);
				addMessage(dataEntity, strErrorMsg, ErrorLevel.FatalError);
				return;
			}
		} else if (dataType.equals(DataTypeEnum.DATE.getDesc())) {
			Date earliestDate = data.getDate("earliestdate");
			Date lastDate = data.getDate("lastdate");
			// Equal dates pass, since before() is strict; a check only happens when both dates are
			// set.
			if (earliestDate != null && lastDate != null && lastDate.before(earliestDate)) {
				addMessage(dataEntity, ResManager.loadKDString("最晚日期必须晚于最早日期。", "BizItemValidator_16",
						"swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
				return;
			}
		} else if (dataType.equals(DataTypeEnum.NUMBERIC.getDesc())) {
			String maxvalue = data.getString("inputmaxval");
			String minvalue = data.getString("inputminval");
			// Rejects a negative zero such as "-0" or "-0.00" even though boundPattern would
			// accept it.
			String negativeZeroPattern = "-0(\\.0*)?";
			// Allows an optional sign, either 0 or an integer part of 1 to 13 digits without a
			// leading zero, and up to 10 decimal places; "12345678901234" (14 digits) and "01"
			// both fail.
			String boundPattern = "^([+,-])?(([1-9]{1}\\d{0,12})|(0{1}))(\\.\\d{0,10})?$";
			// An empty bound is left out of the format check; each non-empty bound must avoid
			// negative zero and match boundPattern.
			if ((!maxvalue.isEmpty()) && ((maxvalue.matches(negativeZeroPattern)) || (!maxvalue.matches(boundPattern)))
					|| ((!minvalue.isEmpty()) && ((minvalue.matches(negativeZeroPattern)) || (!minvalue.matches(boundPattern))))) {
				addMessage(dataEntity, ResManager.loadKDString("最大输入值或最小输入值不合法，要求整数部分不能大于13位，小数部分不能大于10位。",
						"BizItemValidator_22", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
			}
			String scalelimit = data.getString("scalelimit");
			if (!SWCStringUtils.isEmpty(scalelimit)) {
				// The scale limit must be an integer string here, or parseInt throws.
				int newscalelimit = Integer.parseInt(scalelimit);
				if (!SWCStringUtils.isEmpty(minvalue)) {
					BigDecimal bigDecimal_minvalue =  new BigDecimal(minvalue);
					// BigDecimal keeps trailing zeros in its scale, so "1.20" has scale 2; with
					// scalelimit "1" both "1.20" and "1.25" are rejected, while "1.2" passes.
					int newminval = bigDecimal_minvalue.scale();
					if (newminval > newscalelimit) {
						addMessage(dataEntity, ResManager.loadKDString("最小输入值不符合小数位数限制。",
								"BizItemValidator_24", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
					}
				}
				if (!SWCStringUtils.isEmpty(maxvalue)) {
					BigDecimal bigDecimal_maxvalue =  new BigDecimal(maxvalue);
					int newmaxval = bigDecimal_maxvalue.scale();
					if (newmaxval > newscalelimit) {
						addMessage(dataEntity, ResManager.loadKDString("最大输入值不符合小数位数限制。",
								"BizItemValidator_25", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
					}
				}
			} else {
				// A numeric item without a scale limit is rejected even when neither bound is set.
				addMessage(dataEntity, ResManager.loadKDString("数据类型为数值时，小数位数限制必填。",
						"BizItemValidator_27", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
			}
			// Compares the bounds by numeric value, not as text: max "5" with min "10" is
			// rejected, while "10.0" against "10" is equal and passes.
			if ((!maxvalue.isEmpty() && !minvalue.isEmpty()) && (new BigDecimal(maxvalue).compareTo(new BigDecimal(minvalue)) < 0)) {
				addMessage(dataEntity, ResManager.loadKDString("最大输入值不可小于最小输入值。",
						"BizItemValidator_5", "swc-hsbs-opplugin", new Object[0]), ErrorLevel.FatalError);
			}
		}
	}


	/**
	 * Each rule returns after its message, so a record gets at most one country/region error.
	 */
	private void checkAreaType(DynamicObject oldData, DynamicObject newData, ExtendedDataEntity dataEntity) {
		// The locked-country rules only apply when a stored record was found, that is, one whose
		// stored enable value is "1" or "10".
		if (oldData != null && !SWCStringUtils.equals(newData.getString("areatype"), oldData.getString("areatype"))) {
			String strErrorMsg = ResManager.loadKDString("不可更新国家/地区类型。", "BizItemValidator_14",
					"swc-hsbs-opplugin", new Object[0]);
			addMessage(dataEntity, strErrorMsg, ErrorLevel.FatalError);
			return;
		}
		if (oldData != null && newData.getLong("country.id") != oldData.getLong("country.id")) {
			String strErrorMsg = ResManager.loadKDString("不可更新国家/地区。", "BizItemValidator_15",
					"swc-hsbs-opplugin", new Object[0]);
			addMessage(dataEntity, strErrorMsg, ErrorLevel.FatalError);
			return;
		}
		// Area type "2" requires a country, taken as a non-null reference with a non-zero id; any
		// other area type requires the country to be empty.
		if ("2".equals(newData.getString("areatype"))) {
			if ((newData.getDynamicObject("country") == null) || (newData.getLong("country.id") == 0L)) {
				String strErrorMsg = ResManager.loadKDString("国家/地区类型为指定时，国家/地区不可为空。",
						"BizItemValidator_0", "swc-hsbs-opplugin", new Object[0]);
				addMessage(dataEntity, strErrorMsg, ErrorLevel.FatalError);
				return;
			}
		} else {
			if (newData.getDynamicObject("country") != null && newData.getLong("country.id") != 0L) {
				String strErrorMsg = ResManager.loadKDString("国家/地区类型为通用时，国家/地区不可录入（更新引入请填写NULL）。", "BizItemValidator_9",
						"swc-hsbs-opplugin", new Object[0]);
				addMessage(dataEntity, strErrorMsg, ErrorLevel.FatalError);
				return;
			}
		}
	}

	/**
	 * Returns an empty map for no entities or no matches, never null, so callers can call
	 * containsKey and get without a null check.
	 */
	private Map<Long,DynamicObject>  getAllDataMap(ExtendedDataEntity[] dataEntities) {
		if (dataEntities == null || dataEntities.length == 0) {
			return new HashMap<>(0);
		}
		// Unsaved records are included in the id list as well; they simply match no stored row.
		List<Long> dataIdList = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attbizitem");
		QFilter filter = new QFilter("id","in",dataIdList);
		// Only stored records whose enable value is "1" or "10" enter the map; the rest are
		// treated as freely editable by checkEnabledModify.
		filter.and("enable","in",new String[]{"1","10"});
		// Only these fields are loaded, so stored-record comparisons elsewhere may use only the
		// fields in this list.
		String queryFields = "id,classification,datatype.id,areatype,country.id,enable,datalength,createorg.id,number,attitemtype,ctrlstrategy,consumemethod";
		DynamicObject[] unabledChangeDataArray = helper.query(queryFields,new QFilter[]{filter});
		if (unabledChangeDataArray == null || unabledChangeDataArray.length == 0) {
			return new HashMap<>(0);
		}
		// Collectors.toMap throws IllegalStateException if two returned rows share an id.
		return Arrays.stream(unabledChangeDataArray).collect(Collectors.toMap(
				unabledChangeData-> unabledChangeData.getLong("id"),
				unabledChangeData->unabledChangeData
				));
	}


	/**
	 * Returns true when the record may be edited and its field checks should run. It stops at the
	 * first locked field that differs and adds a message for that one field only.
	 */
	private boolean checkEnabledModify(ExtendedDataEntity dataEntity, Map<Long, DynamicObject> allDataMap) {
		DynamicObject data = dataEntity.getDataEntity();
		long dataId = data.getLong("id");
		boolean enableModify = true;

		// A record with no stored copy in the map is new or not in an enable state that locks
		// fields, so it is allowed.
		if(!allDataMap.containsKey(dataId)){
			return enableModify;
		}
		// An incoming enable value of "10" skips every locked-field comparison below.
		if(SWCStringUtils.equals("10",data.getString("enable"))){
			return enableModify;
		}
		// 已启用就不能更新了
		DynamicObject oldData =	allDataMap.get(dataId);
		// A stored record whose classification is not "1" is rejected before any field comparison.
		if(!SWCStringUtils.equals("1",oldData.getString("classification"))){
			String strErrorMsg = ResManager.loadKDString("此项目为【业务项目】，不可在考勤业务项目列表页面更新。"
					, "AttBizItemValidator_0", "swc-hsbs-opplugin", new Object[0]);
			addMessage(dataEntity, strErrorMsg, ErrorLevel.FatalError);
			enableModify = false;
		}
		else if ((data.getLong("datatype.id") != oldData.getLong("datatype.id"))) {
			String strErrorMsg = ResManager.loadKDString("业务项目已启用，不可更新数据类型。", "BizItemValidator_13",
					"swc-hsbs-opplugin", new Object[0]);
			addMessage(dataEntity, strErrorMsg, ErrorLevel.FatalError);
			enableModify = false;
		}
		else if( data.getInt("datalength") != oldData.getInt("datalength")){
			String strErrorMsg = ResManager.loadKDString("业务项目已启用，不可更新数据长度。", "BizItemValidator_50",
					"swc-hsbs-opplugin", new Object[0]);
			addMessage(dataEntity, strErrorMsg, ErrorLevel.FatalError);
			enableModify = false;
		}
		else if( data.getLong("createorg.id") != oldData.getLong("createorg.id")){
			String strErrorMsg = ResManager.loadKDString("不可更新创建组织。", "AttBizItemValidator_2",
					"swc-hsbs-opplugin", new Object[0]);
			addMessage(dataEntity, strErrorMsg, ErrorLevel.FatalError);
			enableModify = false;
		}else if (!SWCStringUtils.equals(data.getString("consumemethod"),oldData.getString("consumemethod"))) {
			String strErrorMsg = ResManager.loadKDString("不可更新计算取值方式。", "AttBizItemValidator_3",
					"swc-hsbs-opplugin", new Object[0]);
			addMessage(dataEntity, strErrorMsg, ErrorLevel.FatalError);
			enableModify = false;
		}else if (!SWCStringUtils.equals(data.getString("number"),oldData.getString("number"))) {
			String strErrorMsg = ResManager.loadKDString("不可更新编码。", "AttBizItemValidator_4",
					"swc-hsbs-opplugin", new Object[0]);
			addMessage(dataEntity, strErrorMsg, ErrorLevel.FatalError);
			enableModify = false;
		}else if (!SWCStringUtils.equals(data.getString("attitemtype"),oldData.getString("attitemtype"))) {
			String strErrorMsg = ResManager.loadKDString("不可更新考勤项目类型。", "AttBizItemValidator_5",
					"swc-hsbs-opplugin", new Object[0]);
			addMessage(dataEntity, strErrorMsg, ErrorLevel.FatalError);
			enableModify = false;
		}else if (!SWCStringUtils.equals(data.getString("ctrlstrategy"),oldData.getString("ctrlstrategy"))) {
			String strErrorMsg = ResManager.loadKDString("不可更新控制策略。", "AttBizItemValidator_6",
					"swc-hsbs-opplugin", new Object[0]);
			addMessage(dataEntity, strErrorMsg, ErrorLevel.FatalError);
			enableModify = false;
		}
		// false makes saveValidator skip checkData, checkParam and the name check for this entity.
		return enableModify;
	}

	// 删除单据校验器
	private void deleteValidator(ExtendedDataEntity[] dataEntities) {
		if (dataEntities != null && dataEntities.length != 0)
			return;
	}

}
