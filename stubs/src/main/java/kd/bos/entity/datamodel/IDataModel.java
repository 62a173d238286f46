package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform's form data model: the form's record. */
public interface IDataModel {

    DynamicObject getDataEntity();

    void setValue(String key, Object value);
}
