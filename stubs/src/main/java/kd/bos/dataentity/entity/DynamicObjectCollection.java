package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for the host platform's entry collection: a list of records. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(Collection<DynamicObject> rows) {
        super(rows);
    }
}
