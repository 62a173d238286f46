/*
 * After relate-page records are deleted, this plugin removes their dependent data and then clears
 * cached data. It collects the pagenumber of each deleted row, deletes every hsbs_relatepanelset
 * record whose pageinfo.number matches one of them, and then clears the cached relate-page
 * entries. Cache keys are cleared for all audited, enabled hsbs_entitytype records in the current
 * request language. The cleanup runs in endOperationTransaction, so it happens once the main
 * deletion's transaction step has completed.
 */
package kd.swc.hsbs.opplugin.web.relatepanel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class FileDetailDisplaySetDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * This is the application id whose app cache holds the relate-page entries.
     */
    private static final String APPID_HSBP = "hsbp";
    /**
     * This is the key prefix. The full key appends the entity type id and the locale string.
     */
    private static final String RELATEPAGE_PRE = "relatePage_";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("enable");
        fieldKeys.add("pagenumber");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] selectedRows = e.getDataEntities();
        // With nothing deleted there is nothing to clean up, and the cache is left alone.
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }

        // Collecting into a set means rows that share a page number produce one filter value.
        Set<String> waitDeletePageNumbers = new HashSet<>(16);
        for (DynamicObject dataEntity : selectedRows) {
            waitDeletePageNumbers.add(dataEntity.getString("pagenumber"));
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_relatepanelset");
        // An "in" filter over the collected page numbers removes the panel settings for all
        // deleted pages in a single delete call.
        QFilter qFilter = new QFilter("pageinfo.number", "in", waitDeletePageNumbers);
        //删除关联当前关联界面的字段明细配置
        helper.deleteByFilter(qFilter.toArray());

        // 更新缓存
        refreshCache();
    }


    /**
     * The cache is cleared for every audited, enabled entity type, not only those tied to the
     * deleted pages. The next read then has to rebuild each entry.
     */
    private void refreshCache() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_entitytype");
        // Status "C" and enable "1" together select the entity types whose entries are cleared.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection coll = helper.queryOriginalCollection("id", new QFilter[]{statusFilter, enableFilter});
        for (DynamicObject dynamicObject : coll) {
            Long entityTypeId = dynamicObject.getLong("id");
            // The locale comes from the current request. Entries cached under other languages are
            // not removed here.
            String lang = RequestContext.get().getLang().getLocale().toString();
            // For example, id 123 with locale zh_CN gives the key "relatePage_123zh_CN".
            String cacheKey = RELATEPAGE_PRE + entityTypeId + lang;
            SWCAppCache.get(APPID_HSBP).remove(cacheKey);
        }
    }
}
