package kd.bos.dataentity.entity;

/** Stand-in for the host platform's multi-select reference field: rows that each refer to one record (fbasedataid). */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
