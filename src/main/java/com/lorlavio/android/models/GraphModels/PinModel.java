package com.lorlavio.android.models.GraphModels;

import java.util.Date;

/**
 * The PinModel object stores the data of a single Pin.
 * The screen_name is only returned up to 25 characters at a time.
 */
public class PinModel implements Comparable<PinModel> {
    /**
     * equals and hashCode use only date, pin_type and the truncated screen name, so pins differing
     * in id, description or image count as duplicates.
     */
    private String screen_name;
    private String pin_type;
    private Date date;
    private String date_ui;
    private String desc;
    private String pin_type_short;
    private int pin_id;
    private String profile_id;
    private String profile_image;

    /**
     * Profile image used for displaying the Patient's profile image
     * @return
     * Returns the link for the profile image
     */
    public String getProfile_image() {
        return profile_image;
    }

    /**
     * Profile image used for displaying the Patient's profile image
     * @param profile_image
     * The link for the profile image
     */
    public void setProfile_image(String profile_image) {
        this.profile_image = profile_image;
    }

    /**
     * @return
     * The profile ID for the user
     */
    public String getProfile_id() {
        return profile_id;
    }

    /**
     * Give it the user's profile id
     * @param profile_id
     * The ID for the profile
     */
    public void setProfile_id(String profile_id) {
        this.profile_id = profile_id;
    }

    /**
     * The Pins screen name is shortened to 25 characters followed by "..." if it is longer. This prevents distortion of the user views
     * @return
     * The screen name for the Pin
     */
    public String getScreen_name() {
        // Names of 25 characters or fewer pass through. Longer ones become 25 characters plus
        // "...", 28 in all. null stays null.
        if(screen_name != null && screen_name.length()>25){
            return screen_name.substring(0,25) + "...";
        }
        return screen_name;
    }

    /**
     * The screen name that will be used for the Pin
     * @param screen_name
     * The screen name of the Pin
     */
    public void setScreen_name(String screen_name) {
        this.screen_name = screen_name;
    }

    /**
     * The pin type used to display UI information
     * @return
     * The full name for the pin type
     */
    public String getPin_type() {
        return pin_type;
    }

    /**
     * The pin type used to display UI information
     * @param pin_type
     * The full name for the pin type
     */
    public void setPin_type(String pin_type) {
        this.pin_type = pin_type;
    }

    /**
     * @return
     * The date it is used for the Pin (Pins are showed by day)
     */
    public Date getDate() {
        return date;
    }

    /**
     * @param date
     * The date it is used for the Pin (Pins are showed by day)
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * This is used for the UI to show a written date as opposed to 10/23/98
     * @return
     * The human readable date of the Pin
     */
    public String getDate_ui() {
        return date_ui;
    }

    /**
     * This method is called to set a human readable date for each of the Pins
     * @param date_ui
     * For the UI layer this is the date it is used for the Pin
     */
    public void setDate_ui(String date_ui) {
        this.date_ui = date_ui;
    }

    /**
     * This is the description given by the user for the Pin
     * @return
     * The description given by the user
     */
    public String getDesc() {
        return desc;
    }

    /**
     * Description given by the user when making the Pin
     * @param desc
     * Self reported description for the Pin
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * @return
     * The short String for the Pin
     */
    public String getPin_type_short() {
        return pin_type_short;
    }

    /**
     * Called to set the shortened names of the Pins
     * @param pin_type_short
     * The shortened String name for the Pin
     */
    public void setPin_type_short(String pin_type_short) {
        this.pin_type_short = pin_type_short;
    }

    /**
     * This method will return the pin id for the Pin
     * @return
     * The pin id that is associated with the Pin
     */
    public int getPin_id() {
        return pin_id;
    }

    /**
     * This method is used to set the PinID
     * @param pin_id
     * The id that is used to reference the Pin for the user
     */
    public void setPin_id(int pin_id) {
        this.pin_id = pin_id;
    }

    /**
     * This method here is used to determine if there are any duplicate pins, because the date, pin type, and the screen name are all the same
     * @param o
     * The object created to test the equality between
     * @return
     * Return true when the 3 elements match, otherwise returns false
     */
    @Override
    public boolean equals(Object o) {
        // o must be a non-null PinModel, and both pins need date, type and screen name set. Screen
        // names are compared after truncation, so two names over 25 characters that share their
        // first 25 match.
        PinModel temp = (PinModel) o;
        return (temp.getDate().equals(this.getDate()) &&
                temp.getPin_type().equals(this.getPin_type()) &&
                temp.getScreen_name().equals(this.getScreen_name()));
    }

    /**
     * This method compares the Pin dates
     * @param p
     * The PinModel object to compare the date against
     * @return
     * Returns if the date of this model is greater, equal, or less than the PinModel date
     */
    @Override
    public int compareTo(PinModel p) {
        // Orders by date only, so pins that equals tells apart can still compare as 0.
        return this.getDate().compareTo(p.getDate());
    }

    /**
     * This method hashes the date, pin type and screen name so that duplicate Pins hash alike
     * @return
     * The integer hash of the Pin
     */
    @Override
    public int hashCode() {
        // Same three fields as equals, with a null field counted as 0, so pins equal under equals
        // hash alike.
        int result = 7;
        result = 19 * result + ((this.getDate() == null) ? 0 : this.getDate().hashCode());
        result = 19 * result + ((this.getPin_type() == null) ? 0 : this.getPin_type().hashCode());
        result = 19 * result + ((this.getScreen_name() == null) ? 0 : this.getScreen_name().hashCode());
        return result;
    }
}
