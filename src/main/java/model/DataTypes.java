package model;

/** names of the data_type values of shared_settings */
public final class DataTypes {

    private DataTypes() {
    }

    public static String describe(int dataType) {
        switch (dataType) {
            case 0: return "int";
            case 1: return "long";
            case 2: return "float";
            case 3: return "string";
            case 4: return "bool";
            default: return "unknown(" + dataType + ")";
        }
    }
}
