/*
 * Checks, on save and audit, the pay-org entries ("payorgent") of each pay subject whose
 * cash-integration value contains the KINGDEE code. Every entry's agentpayorg id must be in the
 * list from PaySubjectHelper.getFiReceiveOrgList(), and no listed id may appear twice. That list
 * is fetched on the first matching entity and reused for the rest of the batch. For each entity,
 * duplicate org names are joined into one error, and a separate error is added if any entry is not
 * in the list.
 */
package kd.swc.hsbs.opplugin.validator.basedata.paysubject;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbs.business.basedata.paysubject.PaySubjectHelper;
import kd.swc.hsbs.common.enums.CashIntergrationEnum;

/**
 * 支付主体付款资金组织的校验
 * 1、付款资金组织必须是有效的资金组织。
 * 2、付款资金组织不可重复。
 */
public class PaySubjectPayOrgValidator extends SWCDataBaseValidator {

    /**
     * Field key read from each pay subject to decide whether the pay-org checks apply.
     */
    private static final String CASHINTERGRATION = "cashintergration";

    @Override
    public void validate() {
        RefObject<String> rfObj = new RefObject();
        // tryGetVariableValue reports whether the isSave option exists, whatever its value, so the
        // mere presence of the variable skips every check here.
        if (getOption().tryGetVariableValue("isSave", rfObj)) {
            return;
        }
        String opKey = getOperateKey();
        if (SWCStringUtils.equals(opKey, "save") ||
                SWCStringUtils.equals(opKey, "audit")) {
            ExtendedDataEntity[] entities = getDataEntities();
            List<Long> fiOrgList = null;
            Set<String> containsName = null;
            DynamicObjectCollection payorgent = null;
            // 校验数据
            for (ExtendedDataEntity entity : entities) {
                DynamicObject paysubjectObj = entity.getDataEntity();
                // 资金集成方式为金蝶时，才校验资金组织等信息
                String cashintergration = paysubjectObj.getString(CASHINTERGRATION);
                // A case-insensitive substring match, so a value that only contains the KINGDEE
                // code among other text still counts.
                boolean isKingdee = cashintergration != null && SWCStringUtils
                        .indexOfIgnoreCase(cashintergration, CashIntergrationEnum.KINGDEE.getCode()) >= 0;
                if (isKingdee) {

                    // Queried lazily, only once a matching entity appears; a batch with no
                    // matching entity never runs the query.
                    fiOrgList = fiOrgList == null ? PaySubjectHelper.getFiReceiveOrgList() : fiOrgList;
                    // Created fresh for each entity, so duplicate names from one pay subject never
                    // show up in another's message.
                    containsName = new HashSet<>(16);
                    payorgent = paysubjectObj.getDynamicObjectCollection("payorgent");
                    int entSize = payorgent.size();
                    Set<Long> payerIdSet = Sets.newHashSetWithExpectedSize(entSize);
                    boolean hasNotFiOrg = false;

                    for (DynamicObject payOrg : payorgent) {
                        long agentpayorgId = payOrg.getLong("agentpayorg.id");
                        // Entries outside the list are skipped before they reach payerIdSet, so
                        // the duplicate check only counts listed orgs.
                        if (fiOrgList == null || !fiOrgList.contains(agentpayorgId)) {
                            hasNotFiOrg = true;
                            continue;
                        }
                        // 重复的付款资金组织
                        if (payerIdSet.contains(agentpayorgId)) {
                            containsName.add(payOrg.getString("agentpayorg.name"));
                        }
                        payerIdSet.add(agentpayorgId);
                    }

                    if (!containsName.isEmpty()) {
                        // format：存在相同的付款资金组织%s。
                        StringBuilder sb = new StringBuilder();
                        // Joins the names as quoted items separated by '、', e.g. A and B become
                        // “A”、“B”; the order follows HashSet iteration, not row order.
                        int num = 0;
                        for (String name : containsName) {
                            sb.append('“');
                            sb.append(name);
                            sb.append('”');
                            num++;
                            if (num < containsName.size()) {
                                sb.append('、');
                            }
                        }

                        String format = ResManager.loadKDString("存在相同的付款资金组织%s。", "PaySubjectPayOrgValidator_2", "swc-hsbs-opplugin");
                        String errMsg = String.format(Locale.ROOT, format, sb.toString());
                        addFatalErrorMessage(entity, errMsg);
                    }
                    // Can be added to the same entity as the duplicate error, so one pay subject
                    // may get both messages.
                    if (hasNotFiOrg) {
                        String content = ResManager.loadKDString("请输入正确的付款资金组织。",
                                "PaySubjectPayOrgValidator_1", "swc-hsbs-opplugin");
                        addFatalErrorMessage(entity, content);
                    }
                }
            }
        }
    }
}
