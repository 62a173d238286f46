package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Stand-in for the host platform's form data model over one record. */
public class AbstractFormDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    public AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    /**
     * Does nothing here; the platform's model uses beginInit and endInit to hold back change
     * events, which this stub never raises.
     */
    public void beginInit() {
    }

    public void endInit() {
    }

    /** Adds the setter's rows to the entry and gives their indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(entryKey);
        int[] indexes = new int[setter.getRows().size()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = new DynamicObject(entryKey);
            for (int field = 0; field < setter.getFields().length; field++) {
                row.set(setter.getFields()[field], setter.getRows().get(i)[field]);
            }
            indexes[i] = entry.size();
            entry.add(row);
        }
        return indexes;
    }
}
