package com.prineria.backbutton;

import android.content.Context;

public class ItemFactory
{
    /**
     * id 0 to 3 selects the item type; any other id gives null.
     */
    static ButtonItem createItem(Context context, int id, String type)
    {
        ButtonItem obj = null;
        
        switch(id)
        {
            case 0:
                obj = new AppShortcut(context, id, type);
                break;
                
            case 1:
                obj = new IntentShortcut(context, id, type);
                break;
                
            case 2:
                obj = new SystemFunction(context, id, type);
                break;
                
            case 3:
                obj = new SpecialFunctionItem(context, id, type);
                break;
        }
        
        // Return a valid item
        if(obj != null)
        {
            // An item needs an icon or a non-empty key, otherwise null is returned, so callers
            // must handle null.
            if(obj.icon != null || (obj.key != null && obj.key.length() != 0))
                return obj;
        }
        
        // Return null if no icon and no key specified
        return null;
    }
    
    
    
    /**
     * Resets the static state held by the two function item types.
     */
    static void clearCaches()
    {
        SystemFunction.resetState();
        SpecialFunctionItem.reset();
    }
    
    
}
