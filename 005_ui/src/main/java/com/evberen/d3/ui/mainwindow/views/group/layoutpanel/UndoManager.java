/*
 * Undo interface whose methods all do nothing, so a subclass overrides only what it needs; the
 * selector calls takeModelSnapshot with an action name after selection changes.
 */
package com.evberen.d3.ui.mainwindow.views.group.layoutpanel;

//==================================================================================================
//UndoManager
//==================================================================================================
public abstract class UndoManager
{
    public void takeModelSnapshot(String actionName)
    {
    }

    public void undo()
    {
    }

    public void redo()
    {
    }

    public void clear()
    {
    }
    
    public void restore()
    {
    }
}
