package kd.bos.dataentity.metadata.clr;

/** Stand-in for the host platform's entity type: here only the entity's name. */
public class DataEntityType {

    private final String name;

    public DataEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
