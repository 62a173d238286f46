package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for the host platform's entry collection: a list of rows, each knowing the record that holds the entry. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(Collection<DynamicObject> rows) {
        super(rows);
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
        forEach(row -> row.setParent(parent));
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }
}
