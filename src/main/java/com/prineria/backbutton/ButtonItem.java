/*
 * Holds the fields shared by launcher buttons: id, name, key, icon and the visible, enabled,
 * checkable and close flags. In this class setExtra, create and launch do nothing or return null.
 * copy builds a plain ButtonItem through the constructor and copyTo, and duplicate simply calls
 * copy, so a subclass that overrides copy changes duplicate too.
 */
package com.prineria.backbutton;

import android.graphics.drawable.Drawable;

public class ButtonItem
{
    protected int id;
    protected Drawable icon;
    protected String key;
    protected String name;
    protected boolean visible;
    protected boolean enabled;
    protected boolean checkable;
    // Whether launching hides the app launcher (menu) and the app switcher (button) overlay
    protected boolean closeMenu = true;
    protected boolean closeButton = true;
    
    
    /**
     * New items start visible, enabled and checkable; key and icon stay null until something sets
     * them.
     */
    public ButtonItem(int id, String name)
    {
        this.id = id;
        this.name = name;
        this.visible = true;
        this.enabled = true;
        this.checkable = true;
    }
    
    
    public void setExtra(Object extra)
    {
        
    }
    
    
    
    public ButtonItem create()
    {
        return null;
    }
    
    
    
    /**
     * A copy with the same id, name and base fields. Subclasses return their own type.
     */
    public ButtonItem copy()
    {
        ButtonItem ret = new ButtonItem(id, name);
        copyTo(ret);
        return ret;
    }
    
    
    
    public ButtonItem duplicate()
    {
        return copy();
    }
    
    
    
    /**
     * Does nothing in this class. A null sender hides no overlay.
     */
    public void launch(Object sender)
    {
        
    }
    
    
    
    /**
     * Matches only when id, key and name all agree; for example, the same id and name with a
     * different key give false.
     */
    public boolean isSameAs(ButtonItem suspect)
    {
        if(suspect != null && suspect.getId() == this.getId() &&
                suspect.getKey().compareTo(this.getKey()) == 0 &&
                suspect.getName().compareTo(this.getName()) == 0)
            return true;
        
        return false;
    }


    
    
   
    public int getId()
    {
        return id;
    }
    
    
    
    /**
     * Copies every field except id and name, which the copy's constructor already set.
     */
    protected void copyTo(ButtonItem dst)
    {
        dst.key = this.key;
        dst.icon = this.icon;
        dst.visible = this.visible;
        dst.enabled = this.enabled;
        dst.checkable = this.checkable;
        dst.closeMenu = this.closeMenu;
        dst.closeButton = this.closeButton;
    }



    public Drawable getIcon()
    {
        return icon;
    }
    
    

    public String getKey()
    {
        return key;
    }



    public String getName()
    {
        return name;
    }

}
