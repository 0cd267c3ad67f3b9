package com.lorlavio.android.models.GraphModels;

/**
 * A survey detail that can be drawn on the graph. color is an R.color id; name is the
 * "checked" preferences key. Two models are equal when their colours are, as in
 * GraphDialog.checkForDuplicate.
 */
public class CheckboxModel {
    private int color;
    private String text, name;

    public CheckboxModel(int color, String text) {
        this.color = color;
        this.text = text;
    }

    public CheckboxModel(int color, String text, String name) {
        this(color, text);
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public String getText() {
        return text;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CheckboxModel && ((CheckboxModel) o).getColor() == color;
    }

    @Override
    public int hashCode() {
        return color;
    }
}
