package kd.bos.dataentity.metadata.clr;

import java.util.Map;

/** Stand-in for the host platform's entity type: the entity's name, and as its fields those of the record it describes. */
public class DataEntityType {

    private final String name;

    private final Map<String, Object> fields;

    public DataEntityType(String name, Map<String, Object> fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        fields.keySet().forEach(field -> properties.add(new DataEntityProperty(field)));
        return properties;
    }
}
