/*
 * Operation plugin for the tax item mapping scheme. onPreparePropertys asks the platform to load
 * the header fields and both mapping entries, including attributes of the referenced items and tax
 * categories. onAddValidators registers TaxItemMappingSchemeValidator. On save or submit,
 * beginOperationTransaction runs the base class step and then renumbers the salarymapentry rows so
 * that rows sharing a pre-tax salary item sit together. The taxmapentry rows keep the seq they
 * were loaded with.
 */
package kd.swc.hsbs.opplugin.web.taxmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbs.opplugin.validator.taxmap.TaxItemMappingSchemeValidator;

/**
 * kd.swc.hsbs.opplugin.web.taxmap.TaxItemMappingSchemeOp<br>
 * 税项映射方案OP
 * 
 */
public class TaxItemMappingSchemeOp extends SWCDataBaseOp {
    
    /**
     * Adds every field that later steps read to the load list. A dotted key such as
     * salarymapentry.pretaxitem.name loads that attribute of the referenced item for each entry
     * row, so the pre-tax and after-tax sides each request matching name, number, status and
     * enable fields.
     */
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("number");
        fieldKeys.add("org");
        fieldKeys.add("country");
        fieldKeys.add("salarymapentry");
        fieldKeys.add("salarymapentry.seq");
        fieldKeys.add("salarymapentry.pretaxitem");
        fieldKeys.add("salarymapentry.presalaryitem");
        fieldKeys.add("salarymapentry.pretaxcategory");
        fieldKeys.add("salarymapentry.pretaxcategory.name");
        fieldKeys.add("salarymapentry.pretaxcategory.taxpayertype");
        fieldKeys.add("salarymapentry.pretaxitem.name");
        fieldKeys.add("salarymapentry.presalaryitem.name");
        fieldKeys.add("salarymapentry.pretaxitem.number");
        fieldKeys.add("salarymapentry.presalaryitem.number");
        fieldKeys.add("salarymapentry.pretaxitem.status");
        fieldKeys.add("salarymapentry.presalaryitem.status");
        fieldKeys.add("salarymapentry.pretaxitem.enable");
        fieldKeys.add("salarymapentry.presalaryitem.enable");
        fieldKeys.add("taxmapentry");
        fieldKeys.add("taxmapentry.seq");
        fieldKeys.add("taxmapentry.aftertaxitem");
        fieldKeys.add("taxmapentry.aftersalaryitem");
        fieldKeys.add("taxmapentry.aftertaxitem.name");
        fieldKeys.add("taxmapentry.aftersalaryitem.name");
        fieldKeys.add("taxmapentry.aftertaxitem.number");
        fieldKeys.add("taxmapentry.aftersalaryitem.number");
        fieldKeys.add("taxmapentry.aftertaxitem.status");
        fieldKeys.add("taxmapentry.aftersalaryitem.status");
        fieldKeys.add("taxmapentry.aftertaxitem.enable");
        fieldKeys.add("taxmapentry.aftersalaryitem.enable");
        fieldKeys.add("taxmapentry.aftertaxcategory");
        fieldKeys.add("taxmapentry.aftertaxcategory.name");
        fieldKeys.add("taxmapentry.aftertaxcategory.taxpayertype");
        
        // Also loads the data type id of each referenced item, the ids in each tax item's
        // taxcategories collection, and the tax items' countrytype and the salary items' areatype.
        fieldKeys.add("salarymapentry.pretaxitem.datatype.id");
        fieldKeys.add("salarymapentry.pretaxitem.taxcategories.fbasedataid_id");
        fieldKeys.add("salarymapentry.presalaryitem.datatype.id");
        fieldKeys.add("taxmapentry.aftertaxitem.datatype.id");
        fieldKeys.add("taxmapentry.aftertaxitem.taxcategories.fbasedataid_id");
        fieldKeys.add("taxmapentry.aftersalaryitem.datatype.id");
        fieldKeys.add("salarymapentry.pretaxitem.countrytype");
        fieldKeys.add("salarymapentry.presalaryitem.areatype");
        fieldKeys.add("taxmapentry.aftertaxitem.countrytype");
        fieldKeys.add("taxmapentry.aftersalaryitem.areatype");
        
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The validator is added here, so its checks belong to this operation alongside any the
        // base class adds.
        args.addValidator(new TaxItemMappingSchemeValidator());
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // The base class step runs first, and the renumbering below follows it.
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        // For any other operation key, only the base class step runs and seq values are left
        // untouched.
        if ("save".equals(operationKey) || "submit".equals(operationKey)){
            DynamicObject[] datas = args.getDataEntities();
            for (DynamicObject data : datas) {   
                DynamicObjectCollection salaryMapEntry = data.getDynamicObjectCollection("salarymapentry");
                // Each data entity in the batch is renumbered on its own, so seq restarts at 1 for
                // every scheme.
                orderEntrySeq(salaryMapEntry);
            }
        }
    }
    
    // Renumbers the entries so that rows with the same salary item get consecutive seq values
    private void orderEntrySeq(DynamicObjectCollection salaryMapEntry){
        // LinkedHashMap keeps keys in the order each salary item first appears, and that order
        // sets the group order of the final numbering. A plain HashMap would number the groups in
        // an arbitrary order.
        Map<Long, List<DynamicObject>> salaryEntryMap = new LinkedHashMap<>(salaryMapEntry.size());
        List<DynamicObject> salaryEntryList = null;
        for (int index = 0; index < salaryMapEntry.size(); index++) {
            DynamicObject salaryMapObj = salaryMapEntry.get(index);
            Long salaryItemId = salaryMapObj.getLong("presalaryitem.id");
            // A new list is made only when the salary item has not been seen yet. Putting an
            // existing key again does not move it in a LinkedHashMap, so the first-seen order
            // holds.
            salaryEntryList = salaryEntryMap.getOrDefault(salaryItemId, new ArrayList<DynamicObject>(10));
            salaryEntryList.add(salaryMapObj);
            salaryEntryMap.put(salaryItemId, salaryEntryList);
        }
        // The counter is incremented before each assignment, so the first row gets 1.
        int seq = 0;
        // Groups are numbered in the order their first rows were entered. For items A, B, A the two
        // A rows get 1 and 2, with B at 3. An empty collection changes nothing.
        for (Map.Entry<Long, List<DynamicObject>> salaryEntrys : salaryEntryMap.entrySet()) {
            salaryEntryList = salaryEntrys.getValue();
            
            for (DynamicObject entry : salaryEntryList) {
                seq = seq + 1;
            
                // Only the seq value of each row object is changed. The rows keep their positions
                // in the collection.
                entry.set("seq", seq);
            }
        }        
    }
    
}
