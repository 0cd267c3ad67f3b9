package com.lorlavio.android.models;

/**
 * A checkable patient detail row. Gson writes it and reads it back as PatientInfoModels, so the
 * field names isA, name and id must stay as they are.
 */
public class PatientCheckBoxModel {
    private String isA, name;
    private int id;
    private boolean checked;

    public PatientCheckBoxModel(String isA, String name, int id, boolean checked) {
        this.isA = isA;
        this.name = name;
        this.id = id;
        this.checked = checked;
    }

    public String getIsA() {
        return isA;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PatientCheckBoxModel)) {
            return false;
        }
        PatientCheckBoxModel m = (PatientCheckBoxModel) o;
        return id == m.getId() && isA.equals(m.getIsA()) && name.equals(m.getName());
    }

    @Override
    public int hashCode() {
        return (isA + " " + name).hashCode() * 31 + id;
    }
}
