/*
 * Rejects an on-hold message configuration when another record with the same creating organization
 * and message template already exists. Each selected record is checked on its own with an
 * existence query against hsbs_onholdmsgcfg. Records missing either value are skipped.
 */
package kd.swc.hsbs.opplugin.validator.basedata.onholdmsgcfg;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class OnHoldMsgConfigValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject msgTemplate = dataEntity.getDynamicObject("msgtemplate");
            DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
            // Without both references there is no pair to compare, so such records pass this
            // check.
            if(Objects.isNull(msgTemplate) || Objects.isNull(createOrg)){
                continue;
            }

            // 校验重复：组织+消息模板
            SWCDataServiceHelper msgCfgHelper = new SWCDataServiceHelper("hsbs_onholdmsgcfg");
            QFilter createOrgFilter = new QFilter("createorg.id", "=", createOrg.getPkValue());
            QFilter msgTemplateFilter = new QFilter("msgtemplate.id", "=", msgTemplate.getPkValue());
            // Excluding the record's own id means resaving an existing configuration does not
            // match its own stored row.
            QFilter idFilter = new QFilter("id", "!=", dataEntity.getPkValue());
            // All three filters must hold together for a match to count.
            boolean isExist = msgCfgHelper.isExists(new QFilter[]{createOrgFilter,msgTemplateFilter,idFilter});
            if(isExist){
                // One message is added per duplicated record, and the loop still checks every
                // other record in the batch.
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("创建组织下已存在此消息模板、推送渠道、推送类型", "OnHoldMsgConfigValidator_0",
                                "swc-hsbs-opplugin", new Object[0]));
            }
        }
    }
}
