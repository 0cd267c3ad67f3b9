package com.lorlavio.android.models.GraphModels;

/**
 * BAMAdapterModel holds the title, image, and either a value or button replacement text for a list item
 */
public class BAMAdapterModel {
    /**
     * Only one of value or buttonReplace is set per item, depending on which constructor built it.
     */
    private String name;
    private int image;
    private double value;
    private String buttonReplace;

    /**
     * Object containing title of object, its button text, and the image to represent the object
     *
     * @param name : Name to be displayed in view
     * @param image : Resource ID of the Android:drawable to represent the BAMAdapterModel object
     * @param buttonReplace : Name to be displayed in the second button of the listitem
     */
    public BAMAdapterModel(String name, int image, String buttonReplace) {
        this.name = name;
        this.image = image;
        this.buttonReplace = buttonReplace;
    }

    /**
     * Object containing title of object, its value, and the image to represent the object
     *
     * @param name : Name to be displayed in view
     * @param image : Resource ID of the Android:drawable to represent the BAMAdapterModel object
     * @param value : Value of the BAMAdapterModel object
     */
    public BAMAdapterModel(String name, int image, double value) {
        this.name = name;
        this.image = image;
        this.value = value;
    }

    /**
     * @return
     * String to be displayed in view pertaining to the BAMAdapterModel
     */
    public String getName() {
        return name;
    }

    /**
     * @return
     * Resource id of the image to be displayed in the view pertaining to the BAMAdapterModel
     */
    public int getImage() {
        return image;
    }

    /**
     * @return
     * String to be displayed in the second button of a view for BAMAdapterModel
     */
    public String getButtonReplace () {
        return buttonReplace;
    }

    /**
     * @return
     * The value of the BAMAdapterModel
     */
    public double getValue() {
        return value;
    }
}
