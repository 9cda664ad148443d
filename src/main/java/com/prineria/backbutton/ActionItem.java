/*
 * Holds a LicenseManager.LicenseState with a label, and copyFrom overwrites both fields in place
 * from another item, sharing its label reference.
 */
package com.prineria.backbutton;

public class ActionItem
{
    public LicenseManager.LicenseState type;
    public String label;

    public ActionItem(LicenseManager.LicenseState type, String label) {
        this.type = type;
        this.label = label;
    }
    public void copyFrom(ActionItem other) {
        this.type = other.type;
        this.label = other.label;
    }
}
