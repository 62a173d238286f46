package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

/** Stand-in for the host platform's fields of an entity type. */
public class DataEntityPropertyCollection extends ArrayList<DataEntityProperty> {
}
