package kd.bos.dataentity.metadata.clr;

/** Stand-in for the host platform's entity field: its name. */
public class DataEntityProperty {

    private final String name;

    public DataEntityProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
