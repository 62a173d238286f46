package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's validation wrapper: one record of the operation and its place in it. */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    private final int index;

    public ExtendedDataEntity(DynamicObject dataEntity, int index) {
        this.dataEntity = dataEntity;
        this.index = index;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** Place of the record among those the operation was given. */
    public int getIndex() {
        return index;
    }

    /** The record's number, as a bill number for messages. */
    public String getBillNo() {
        return dataEntity.getString("number");
    }
}
