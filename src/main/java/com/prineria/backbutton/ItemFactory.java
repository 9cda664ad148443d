/*
 * Builds a ButtonItem from a type id and a data string by choosing one of four subclasses, and
 * resets the static state that two of them keep.
 */
package com.prineria.backbutton;

import android.content.Context;

public class ItemFactory
{
    static ButtonItem createItem(Context context, int id, String data)
    {
        ButtonItem item = null;
        
        // Ids 0 to 3 select AppShortcut, IntentShortcut, SystemFunction and SpecialFunctionItem in
        // that order; any other id leaves item null.
        switch(id)
        {
            case 0:
                item = new AppShortcut(context, id, data);
                break;
                
            case 1:
                item = new IntentShortcut(context, id, data);
                break;
                
            case 2:
                item = new SystemFunction(context, id, data);
                break;
                
            case 3:
                item = new SpecialFunctionItem(context, id, data);
                break;
        }
        
        // Return a valid item
        if(item != null)
        {
            // An item whose data produced neither an icon nor a non-empty key is dropped rather
            // than returned.
            if(item.icon != null || (item.key != null && item.key.length() != 0))
                return item;
        }
        
        // Return null if no icon and no key specified
        return null;
    }
    
    
    
    static void clearCaches()
    {
        SystemFunction.resetState();
        SpecialFunctionItem.reset();
    }
    
    
}
