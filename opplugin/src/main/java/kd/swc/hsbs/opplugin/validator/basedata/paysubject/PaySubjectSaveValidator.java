/*
 * Validates each pay subject in a batch before it is saved. One query loads the existing
 * hsbs_paysubject rows for every law entity in the batch, then groups them by law entity id. Each
 * entity then goes through these checks in order: a law entity whose effective range overlaps
 * another object's row, the needlaw salary parameter, payment entries by cash-integration mode,
 * and then validatorAccountInfo for scope, import account format and a single default row. A
 * failing step adds a fatal error and moves on to the next entity. The shared lawIds set, filled
 * through reLawEntity, flags a law entity id that is used twice within the batch.
 */
package kd.swc.hsbs.opplugin.validator.basedata.paysubject;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.paysubject.PaySubjectLawHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.basedata.paysubject.PaySubjectHelper;
import kd.swc.hsbs.common.enums.CashIntergrationEnum;

/**
 * 支付主体保存时校验
 */
public class PaySubjectSaveValidator extends SWCDataBaseValidator {

    /**
     * Matches one or more digits and nothing else. On import, whitespace is stripped first, so
     * "6222 0201" passes as "62220201", while "6222-0201" fails.
     */
    public static final Pattern pattern = Pattern.compile("^\\d+$");
    private static final Log logger = LogFactory.getLog(PaySubjectSaveValidator.class);
    private static final String CASHINTERGRATION = "cashintergration";

    @Override
    public void validate() {
        logger.info("PaySubjectSaveValidator length:{}", getDataEntities().length);
        ExtendedDataEntity[] entities = getDataEntities();
        HashSet<Long> lawIds = Sets.newHashSet();

        // 查询支付主体数据
        List<Long> lawEntityIds = Arrays.stream(entities).map(entity -> entity.getDataEntity().getLong("lawentity.id")).collect(Collectors.toList());
        // lawEntityIds holds one id per entity, and entities without a law entity contribute 0.
        SWCDataServiceHelper paySubjectHelper = new SWCDataServiceHelper("hsbs_paysubject");
        // 查询当前版本的暂存/提交数据和有效的非当前版本数据
        QFilter statusTempFilter = new QFilter("status", "in", Arrays.asList("A", "B"));
        QFilter statusAuditFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        statusTempFilter.and(new QFilter("iscurrentversion", "=", "1"));
        statusAuditFilter.and(new QFilter("iscurrentversion", "=", "0"));
        // The two and calls run first, so each branch carries its own iscurrentversion condition
        // before the branches are joined by or.
        statusAuditFilter.or(statusTempFilter);
        QFilter lawEntityFilter = new QFilter("lawentity.id", "in", lawEntityIds);
        // Only the fields needed for the overlap check are loaded. The law-entity filter and the
        // status filter in the array must both hold.
        DynamicObject[] paySubjects = paySubjectHelper.query("id,boid,lawentity,bsed,bsled", new QFilter[]{lawEntityFilter, statusAuditFilter});
        // 按法律实体分组
        Map<Long, List<DynamicObject>> paySubjectsMap = Maps.newHashMapWithExpectedSize(16);
        // Groups the queried rows into one list per law entity id, so each entity only scans rows
        // for its own law entity.
        for (DynamicObject paySubject : paySubjects) {
            Long lawentityId = paySubject.getLong("lawentity.id");
            List<DynamicObject> paySubjectList = paySubjectsMap.get(lawentityId);
            if (!CollectionUtils.isEmpty(paySubjectList)) {
                paySubjectList.add(paySubject);
                continue;
            }
            paySubjectsMap.put(lawentityId, Lists.newArrayList(paySubject));
        }

        // 数据校验
        logger.info("PaySubjectSaveValidator entities:{}", entities.length);
        for (ExtendedDataEntity entity : entities) {
            logger.info("BillNo:{} 开始引入", entity.getBillNo());

            // Counted per entity inside validatorAccountInfo. It is passed by value, so the count
            // never comes back here.
            int defaultNum = 0;
            DynamicObject paysubjectObj = entity.getDataEntity();
            Long lawEntityId = paysubjectObj.getLong("lawentity.id");
            // A law entity id of 0 means none is set, so the overlap check is skipped.
            if (lawEntityId != 0) {
                // 校验法律实体在有效期内是否重复
                Date bsed = paysubjectObj.getDate("bsed");
                Date bsled = paysubjectObj.getDate("bsled");
                // A missing end date makes the entity's own range open-ended, so it overlaps any
                // later existing row.
                bsled = bsled == null ? SWCBaseUtils.getMaxLoseEffectDate() : bsled;
                Long boid = paysubjectObj.getLong("boid");
                List<DynamicObject> paySubjectList = paySubjectsMap.get(lawEntityId);
                boolean isRepeatLaw = false;
                if (!CollectionUtils.isEmpty(paySubjectList)) {
                    for (DynamicObject paySubject : paySubjectList) {
                        // Rows with the same boid are versions of the pay subject being saved, so
                        // they never count as a conflict with it.
                        if (paySubject.getLong("boid") == boid) {
                            continue;
                        }
                        Date bsedDb = paySubject.getDate("bsed");
                        Date bsledDb = paySubject.getDate("bsled");
                        // The first overlap stops the scan. The entity then skips every later
                        // check, including the batch duplicate check.
                        if (SWCDateTimeUtils.isDateRangeOverlap(bsed,bsled,bsedDb,bsledDb)) {
                            isRepeatLaw = true;
                            break;
                        }
                    }
                    if (isRepeatLaw) {
                        addFatalErrorMessage(entity,
                                ResManager.loadKDString("法律实体已被引用，请重新选择。", "PaySubjectEdit_BLUE_6",
                                        "swc-hsbs-formplugin", new Object[0]));
                        continue;
                    }
                }
            }

            // 校验法律实体是否必填
            Object needlaw = SWCSalaryParameterServiceHelper.getSalaryParam("paysubject", "needlaw");
            if (needlaw != null && Boolean.parseBoolean(String.valueOf(needlaw))) {
                // A missing law entity is rejected only while needlaw is true; otherwise an entity
                // with id 0 goes on to the payment checks.
                if (lawEntityId == 0) {
                    addFatalErrorMessage(entity,
                            ResManager.loadKDString("请填写“关联法律实体”。", "PaySubjectSaveValidator_BLUE_7",
                                    "swc-hsbs-opplugin", new Object[0]));
                    continue;
                }

                // 法律实体为空且必须关联法律实体时报错
                if (lawEntityId == 0 && PaySubjectLawHelper.getLawIsMust()) {
                    addFatalErrorMessage(entity,
                            ResManager.loadKDString("支付主体必须关联法律实体，请维护“关联法律实体”。", "PaySubjectSaveValidator_BLUE_6",
                                    "swc-hsbs-opplugin", new Object[0]));
                    continue;
                }
            }

            // 资金集成方式为金蝶时，才校验资金组织等信息
            String cashintergration = paysubjectObj.getString(CASHINTERGRATION);
            // A case-insensitive substring match on the KINGDEE code, which decides which payment
            // fields are required below.
            boolean isKingdee = cashintergration != null && SWCStringUtils
                    .indexOfIgnoreCase(cashintergration, CashIntergrationEnum.KINGDEE.getCode()) >= 0;

            DynamicObjectCollection payorgent = paysubjectObj.getDynamicObjectCollection("payorgent");
            // 非金蝶集成时付款信息允许为空
            if (!isKingdee && payorgent.isEmpty()) {
                reLawEntity(entity, lawIds, lawEntityId);
                logger.info("BillNo:{} 付款信息分录应允许为空,无需校验", entity.getBillNo());
                continue;
            }

            // 校验付款资金组织必填、付款账号必填
            if (isKingdee && (payorgent == null || payorgent.isEmpty())) {
                String noPayOrg = ResManager.loadKDString("请填写“付款信息”。", "PaySubjectSaveValidator_BLUE_3",
                        "swc-hsbs-opplugin", new Object[0]);
                addFatalErrorMessage(entity, noPayOrg);
                continue;
            } else if (isKingdee) {
                // A single entry with org id 0 rejects the whole entity.
                if (payorgent.stream().anyMatch(data -> data.getLong("agentpayorg.id") == 0)) {
                    String noPayOrg = ResManager.loadKDString("请填写“付款信息”。", "PaySubjectSaveValidator_BLUE_3",
                            "swc-hsbs-opplugin", new Object[0]);
                    addFatalErrorMessage(entity, noPayOrg);
                    continue;
                }
            } else {
                // An entry fails if its account is empty or its bank id is 0.
                if (payorgent.stream().anyMatch(data -> SWCStringUtils.isEmpty(data.getString("agentpayaccount")) ||
                        data.getLong("agentpaybank.id") == 0)
                ) {
                    String noPayOrg = ResManager.loadKDString("请填写“付款信息”。", "PaySubjectSaveValidator_BLUE_3",
                            "swc-hsbs-opplugin", new Object[0]);
                    addFatalErrorMessage(entity, noPayOrg);
                    continue;
                }
            }

            // Only entities that passed every earlier check reach the account, scope and default
            // checks.
            validatorAccountInfo(lawIds, entity, defaultNum, lawEntityId, isKingdee, payorgent);
        }
    }

    /**
     * 校验付款账号信息
     *
     * @param lawIds      已校验的法律实体ID
     * @param entity      支付主体
     * @param defaultNum  默认行数
     * @param lawEntityId 法律实体ID
     * @param isKingdee   是否金蝶集成
     * @param payorgent   付款信息
     */
    private void validatorAccountInfo(HashSet<Long> lawIds,
                                      ExtendedDataEntity entity,
                                      int defaultNum,
                                      Long lawEntityId,
                                      boolean isKingdee,
                                      DynamicObjectCollection payorgent) {
        // 校验付款账号信息是否填写
        Set<Integer> noNameRow = new TreeSet<>(); // 有序集合
        // 获取引入页面的importtag_of_datasource
        boolean importTag = Boolean.parseBoolean(getOption().getVariableValue("importtag_of_datasource", "false"));
        // 引入时不校验适用范围
        for (DynamicObject ent : payorgent) {
            boolean isDefault = ent.getBoolean("isdefault");
            // 非默认记录需要填写适用范围
            if (!isDefault && !PaySubjectHelper.isHaveScope(ent)) {
                // A TreeSet keeps each row number once and in ascending order for the error text.
                noNameRow.add(ent.getInt("seq"));
            }

            if (isDefault) {
                defaultNum++;
            }
            String agentpayaccount = ent.getString("agentpayaccount");
            // The digit-format check runs only on import and only when an account is filled in.
            if (importTag && SWCStringUtils.isNotEmpty(agentpayaccount)) {
                agentpayaccount = agentpayaccount.replaceAll("\\s*", "");
                Matcher isNum = pattern.matcher(agentpayaccount);
                if (!isNum.matches()) {// 不是数字
                    // 付款账号”字段格式不正确。
                    addFatalErrorMessage(entity,
                            ResManager.loadKDString("“付款账号”字段格式不正确。", "PaySubjectSaveValidator_BLUE_8",
                                    "swc-hsbs-opplugin", new Object[0]));
                    // Ends this row only. Every bad row adds its own copy of the format error.
                    continue;
                } else {
                    ent.set("agentpayaccount", agentpayaccount);
                }
            }
        }
        // On import the scope error is not raised, even though rows without a scope were still
        // collected.
        if (!importTag && !noNameRow.isEmpty()) {
            String format = ResManager.loadKDString("请填写“付款信息”第%s行“适用范围”。",
                    "PaySubjectSaveValidator_BLUE_1",
                    "swc-hsbs-opplugin");
            String content = String.format(Locale.ROOT, format,
                    PaySubjectHelper.getErrorRowStr(noNameRow));
            addFatalErrorMessage(entity, content);
        }
        logger.info("BillNo:{} 默认行:{}", entity.getBillNo(), defaultNum);
        // 校验只有一个默认付款信息
        if (defaultNum != 1) {
            String notOnePayOrg;
            if (isKingdee) {
                notOnePayOrg = ResManager.loadKDString("请设置一个默认的付款资金组织。",
                        "PaySubjectSaveValidator_BLUE_2",
                        "swc-hsbs-opplugin");
            } else {
                notOnePayOrg = ResManager.loadKDString("请设置一个默认的付款账号。",
                        "PaySubjectSaveValidator_BLUE_5",
                        "swc-hsbs-opplugin");
            }
            addFatalErrorMessage(entity, notOnePayOrg);
        }

        // The law entity is registered for the batch check even when errors were already added
        // above.
        reLawEntity(entity, lawIds, lawEntityId);
    }

    /**
     * lawIds is shared by the whole batch. The first entity with a given law entity id claims it
     * and later ones get the error; an id of 0 is no law entity and never clashes.
     */
    private void reLawEntity(ExtendedDataEntity entity, HashSet<Long> lawIds, Long lawEntityId) {
        if (lawEntityId != 0 && lawIds.contains(lawEntityId)) {
            addFatalErrorMessage(entity,
                    ResManager.loadKDString("法律实体与其他引入数据重复，请确认调整。", "PaySubjectImportHrValidatorHandler_6",
                            "swc-hsbs-formplugin", new Object[0]));
        } else {
            lawIds.add(lawEntityId);
        }
    }
}
