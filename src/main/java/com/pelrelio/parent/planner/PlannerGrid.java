/*
 * Models a weekly planner as a 7 by 24 grid of cells, one per day and hour. Each cell holds up to
 * four optional settings (listen value, mode value, app and permissions) together with an item
 * list, an adapter, a ListView and a checked flag. load clears every cell and parses each stored
 * line of the form key@@@@value, where the key is a prefix, a day and an hour joined by
 * underscores, setting the matching flag and value. rebuildCells then turns each cell's flags into
 * PlannerData items and a border background. Some index-taking getters catch out-of-range days and
 * hours and return a default, while others let the array exception escape.
 */
package com.pelrelio.parent.planner;

import app.attrs.InterfacePrefs;
import adapter.PlannerAdapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

import com.pelrelio.parent.R;

import java.util.ArrayList;

public class PlannerGrid
{

  /**
   * One grid slot. Each xxxSet flag records whether that setting was loaded, and an unset value
   * keeps its default of -1 or an empty string.
   */
  public static class PlannerCell
  {
    public boolean listenSet = false;
    public boolean modeSet = false;
    public boolean appSet = false;
    public boolean permsSet = false;
    public int listenValue = -1;
    public int modeValue = -1;
    public String app = "";
    public String perms = "";
    public ArrayList<PlannerData> items = new ArrayList<> ();
    public PlannerAdapter adapter;
    public ListView listView;
    private boolean checked;
    public String label;
    
    
    PlannerCell (Context context)
    {
      // The adapter receives the items list itself, the same object that rebuildCells later clears
      // and refills in place.
      this.adapter = new PlannerAdapter (context, items, 0);
      this.listView = new ListView (context);
      this.listView.setTag (this);
      this.checked = false;
      this.label = "";
    }
    
    
    /**
     * Two cells with no settings at all always match. When either side has a mode, the listen
     * flags must agree and the listen, mode and app values must be equal; otherwise only the
     * listen and app values are compared. Perms are never compared, so cells that differ only in
     * perms match.
     */
    public boolean matches (PlannerCell otherCell)
    {
      if (this.hasAnySetting () || otherCell.hasAnySetting ())
      {
	if (this.hasMode () || otherCell.hasMode ())
	{
	  if (this.hasListen () != otherCell.hasListen ())
	    return false;
	  if (this.listenValue != otherCell.listenValue || this.modeValue != otherCell.modeValue || !this.getAppValue ().equals (otherCell.getAppValue ()))
	    return false;
	}
	else
	{
	  if (this.listenValue != otherCell.listenValue || !this.getAppValue ().equals (otherCell.getAppValue ()))
	    return false;
	}
      }
      return true;
    }
    
    
    public String getAppValue ()
    {
      return (this.appSet) ? this.app : "";
    }
    
    
    public boolean hasAnySetting ()
    {
      return (this.modeSet || this.listenSet || this.appSet || this.permsSet);
    }
    
    
    public boolean hasApp ()
    {
      return this.appSet;
    }
    
    
    public boolean hasListen ()
    {
      return this.listenSet;
    }
    
    
    public boolean hasMode ()
    {
      return this.modeSet;
    }
    
    
    public boolean hasPerms ()
    {
      return this.permsSet;
    }
    
    
    public String getPermsValue ()
    {
      return (this.permsSet) ? this.perms : "";
    }
    
    
    public Drawable getIcon (Context context)
    {
      try
      {
        // Listen takes priority over mode, so a cell with both shows the listen icon. A cell with
        // neither, or a failed lookup, gives null.
        return (this.listenSet) ? PlannerAdapter.getListenIcon (context, this.listenValue) : (this.modeSet) ? PlannerAdapter.getModeIcon (context, this.modeValue) : null;
      }
      catch (Exception e)
      {
        return null;
      }
    }
    
    
    public String getLabel (Context context)
    {
      try
      {
        // Uses the same priority as getIcon and returns an empty string when neither is set or the
        // lookup fails.
        return (this.listenSet) ? PlannerAdapter.getListenLabel (context, this.listenValue) : (this.modeSet) ? PlannerAdapter.getModeLabel (context, this.modeValue) : "";
      }
      catch (Exception e)
      {
        return "";
      }
    }
    
    
    public boolean isChecked ()
    {
      return this.checked;
    }

    
    /**
     * Lets PlannerGrid read and write the private checked flag without triggering a redraw.
     */
    static boolean getChecked (PlannerCell cell)
    {
      return cell.checked;
    }

    static void setChecked (PlannerCell cell, boolean value)
    {
      cell.checked = value;
    }

    static void updateBackground (PlannerCell cell, boolean hasListen, boolean hasMode, boolean hasApp, boolean hasPerms)
    {
      cell.applyBackground (hasListen, hasMode, hasApp, hasPerms);
    }


    // Picks the border drawable from the number and kind of settings in the cell
    private void applyBackground (boolean hasListen, boolean hasMode, boolean hasApp, boolean hasPerms)
    {
      try
      {
        if (this.listView != null)
        {
          // App and perms share one slot in the count, so n runs from 0 to 3; for example, listen
          // plus app plus perms gives n = 2 and the listen_apps drawable. Each case picks the
          // checked or unchecked variant from the checked flag.
          int n = ((hasListen) ? 1 : 0) + ((hasMode) ? 1 : 0) + ((hasApp || hasPerms) ? 1 : 0);
          switch (n)
          {
          case 0:
            this.listView.setBackgroundResource (this.checked ? R.drawable.planner_cell_empty_checked : R.drawable.planner_cell_empty);
            break;

          case 1:
            if (hasListen)
              this.listView.setBackgroundResource (this.checked ? R.drawable.planner_cell_listen_checked : R.drawable.planner_cell_listen);
            else if (hasMode)
              this.listView.setBackgroundResource (this.checked ? R.drawable.planner_cell_mode_checked : R.drawable.planner_cell_mode);
            else // hasApp || hasPerms
              this.listView.setBackgroundResource (this.checked ? R.drawable.planner_cell_apps_checked : R.drawable.planner_cell_apps);
            break;

          case 2:
            // With n = 2 and an app-or-perms slot, the other slot is either listen or mode;
            // without such a slot, the pair must be listen and mode.
            if (hasApp || hasPerms)
            {
              if (hasListen)
                this.listView.setBackgroundResource(this.checked ? R.drawable.planner_cell_listen_apps_checked : R.drawable.planner_cell_listen_apps);
              else
                this.listView.setBackgroundResource(this.checked ? R.drawable.planner_cell_mode_apps_checked : R.drawable.planner_cell_mode_apps);
            }
            else
              this.listView.setBackgroundResource(this.checked ? R.drawable.planner_cell_listen_mode_checked : R.drawable.planner_cell_listen_mode);
            break;

          case 3:
            this.listView.setBackgroundResource(this.checked ? R.drawable.planner_cell_all_checked : R.drawable.planner_cell_all);
            break;
          }
        }
      }
      catch (Exception e)
      {
      }
    }
  
  
    /**
     * Redraws the border from the current set flags and notifies the adapter, but does not rebuild
     * the item list from those flags.
     */
    public void refresh ()
    {
      try
      {
        if (this.listView != null)
          applyBackground (hasListen (), hasMode (), hasApp (), hasPerms ());
        if (this.adapter != null)
          this.adapter.notifyDataSetChanged();
      }
      catch (Exception e)
      {
      }
    }
    
    
    public void setCheckedAndRefresh (boolean check)
    {
      try
      {
        if (this.checked != check)
        {
          this.checked = check;
          if (this.listView != null)
            applyBackground (hasListen (), hasMode (), hasApp (), hasPerms ());
          if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
        }
      }
      catch (Exception e)
      {
      }
    }
    
    
  }


  
  private final Context context;
  private final String planKey;
  private final PlannerCell [][] cells;
  /**
   * The stored entry strings this grid was built from; load does not update this list.
   */
  private ArrayList<String> lines;
  
  
  /**
   * Clears every setting and item list without redrawing, and leaves checked flags, labels and
   * views as they are. load follows it with rebuildCells.
   */
  public void reset ()
  {
    for (int day = 0; day < 7; ++day)
    {
      for (int hour = 0; hour < 24; ++hour)
      {
	PlannerCell cell = this.cells [day] [hour];
	cell.listenSet = false;
	cell.modeSet = false;
	cell.appSet = false;
	cell.permsSet = false;
        cell.modeValue = -1;
	cell.listenValue = -1;
	cell.app = "";
	cell.perms = "";
	cell.items.clear ();
      }
    }
  }
  
  
  /**
   * Has no bounds guard: a day outside 0..6 or an hour outside 0..23 throws here, as it does in
   * getListView, isChecked and getData.
   */
  public PlannerAdapter getAdapter (int day, int hour)
  {
    return this.cells [day] [hour].adapter;
  }
  

  /**
   * Returns the raw app string even when appSet is false, which is then the empty default.
   * Out-of-range indices give null.
   */
  public String getApp (int day, int hour)
  {
    try
    {
      return this.cells [day] [hour].app;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  

  public ArrayList<String> getLines ()
  {
    return this.lines;
  }
  

  public ListView getListView (int day, int hour)
  {
    return this.cells [day] [hour].listView;
  }
  

  public int getListenValue (int day, int hour)
  {
    try
    {
      return this.cells [day] [hour].listenValue;
    }
    catch (Exception e)
    {
      return -1;
    }
  }
  

  public int getModeValue (int day, int hour)
  {
    try
    {
      return this.cells [day] [hour].modeValue;
    }
    catch (Exception e)
    {
      return -1;
    }
  }
  

  public String getPerms (int day, int hour)
  {
    try
    {
      return this.cells [day] [hour].perms;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  

  public boolean isChecked (int day, int hour)
  {
    return PlannerCell.getChecked (this.cells [day] [hour]);
  }
  

  public ArrayList<PlannerData> getData (int day, int hour)
  {
    return this.cells [day] [hour].items;
  }
  

  public void refresh (int day, int hour)
  {
    this.cells [day] [hour].refresh ();
  }

  
  public boolean hasApp (int day, int hour)
  {
    try
    {
      PlannerCell cell = this.cells [day] [hour];
      return (cell.appSet) ? !cell.app.isEmpty() : false;
    }
    catch (Exception e)
    {
      return false;
    }
  }
  

  public boolean hasListenValue (int day, int hour)
  {
    try
    {
      PlannerCell cell = this.cells [day] [hour];
      // A listen value below zero counts as absent even when it is set; for example, li_2_8 with
      // value -1 makes this return false.
      return (cell.listenSet && cell.listenValue >= 0);
    }
    catch (Exception e)
    {
      return false;
    }
  }
  

  public boolean hasModeValue (int day, int hour)
  {
    try
    {
      PlannerCell cell = this.cells [day] [hour];
      return (cell.modeSet && cell.modeValue >= 0);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  
  public boolean hasPerms (int day, int hour)
  {
    try
    {
      PlannerCell cell = this.cells [day] [hour];
      return (cell.permsSet) ? !cell.perms.isEmpty() : false;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  
  public void load (ArrayList<String> list)
  {
    reset ();
    for (String line : list)
    {
      try
      {
	// Lines without a value are dropped. "ap_1_9@@@@" splits into a single part because split
	// discards trailing empty strings, so parts[1] throws and the catch skips the line. Any text
	// after a second @@@@ is ignored.
	String parts [] = line.split ("@@@@");
	applyEntry (parts [0], parts [1]);
      }
      catch (Exception e)
      {
      }
    }
    // Runs once after all lines are read, so a later line for the same key overwrites an earlier
    // one before items are built.
    rebuildCells ();
  }



  
  public void setChecked (int day, int hour, boolean value)
  {
    if (PlannerCell.getChecked (this.cells [day] [hour]) != value)
    {
      PlannerCell.setChecked (this.cells [day] [hour], value);
      this.cells [day] [hour].refresh ();
    }
  }
  
  
  private void setApp (int day, int hour, String value)
  {
    PlannerCell cell = this.cells [day] [hour];
    cell.appSet = true;
    cell.app = value;
  }


  private void applyEntry (String key, String value)
  {
    try
    {
      // Keys take the form prefix_day_hour; for example, "mn_3_14" sets the mode of day 3, hour
      // 14. Keys without exactly three parts, or with an unknown prefix, are ignored. A
      // non-numeric day or hour, an index out of range, or a non-numeric li or mn value throws,
      // and the catch leaves the cell unchanged.
      String parts [] = key.split ("_");
      if (parts.length == 3)
      {
	int day = Integer.parseInt (parts [1]);
	int hour = Integer.parseInt (parts [2]);

	if (parts [0].equals ("li"))
	  setListenValue (day, hour, value);
	else if (parts[0].equals("mn"))
	  setModeValue(day, hour, value);
	else if (parts[0].equals("ap"))
	  setApp(day, hour, value);
	else if (parts[0].equals ("pe"))
	  setPerms(day, hour, value);
      }
    }
    catch (Exception e)
    {
    }
  }


  private void setListenValue (int day, int hour, String value)
  {
    // Parsing happens before any field is touched, so a bad value leaves both the flag and the
    // value untouched.
    int listenValue = Integer.parseInt (value);
    PlannerCell cell = this.cells [day] [hour];
    cell.listenSet = true;
    cell.listenValue = listenValue;
  }


  private void setModeValue (int day, int hour, String value)
  {
    int modeValue = Integer.parseInt (value);
    PlannerCell cell = this.cells [day] [hour];
    cell.modeSet = true;
    cell.modeValue = modeValue;
  }
  
  
  private void setPerms (int day, int hour, String value)
  {
    PlannerCell cell = this.cells [day] [hour];
    cell.permsSet = true;
    cell.perms = value;
  }
  
  
  /**
   * Items are added in the fixed order listen, mode, app, perms. Each is a PlannerData with -1 or
   * empty strings in the fields it does not carry, and the hour in both ini and end.
   */
  private void rebuildCells ()
  {
    for (int day = 0; day < 7; ++day)
    {
      for (int hour = 0; hour < 24; ++hour)
      {
	PlannerCell cell = this.cells [day] [hour];
	cell.items.clear ();

	boolean hasListen = false;
        if (cell.listenSet)
        {
          hasListen = true;
          cell.items.add (new PlannerData(cell.listenValue, -1, "", "", String.valueOf(hour), String.valueOf(hour), 0, 0));
        }

	boolean hasMode = false;
        if (cell.modeSet)
        {
          hasMode = true;
          cell.items.add (new PlannerData(-1, cell.modeValue, "", "", String.valueOf(hour), String.valueOf(hour), 0, 0));
        }

        boolean hasApp = false;
        if (cell.appSet)
        {
          hasApp = true;
          cell.items.add (new PlannerData(-1, -1, cell.getAppValue (), "", String.valueOf(hour), String.valueOf(hour), 0, 0));
        }
        
        boolean hasPerms = false;
        if (cell.permsSet)
        {
          hasPerms = true;
          cell.items.add (new PlannerData(-1, -1, "", cell.getPermsValue (), String.valueOf(hour), String.valueOf(hour), 0, 0));
        }
        
        PlannerCell.updateBackground(cell, hasListen,hasMode,hasApp,hasPerms);
	// Tells the adapter that the whole item list was rebuilt.
	cell.adapter.notifyDataSetInvalidated ();
      }
    }
  }
  
  
  public PlannerGrid (Context context, String planKey)
  {
    this.context = context;
    this.planKey = planKey;

    InterfacePrefs prefs = InterfacePrefs.getInstance (context);
    // Every cell must exist before load runs, because load writes into the cells by index.
    this.cells = new PlannerCell [7] [24];
    
    for (int w = 0; w < 7; ++w)
    {
      for (int h = 0; h < 24; ++h)
	this.cells [w] [h] = new PlannerCell (context);
    }
    // The stored list for planKey serves both as lines and as the input to load.
    this.lines = prefs.getPlannerForGenioraList (planKey);
    load (this.lines);
  }
  

  public PlannerGrid (Context context, String planKey, ArrayList<String> list)
  {
    this.context = context;
    this.planKey = planKey;

    InterfacePrefs.getInstance (context);
    this.cells = new PlannerCell [7] [24];
    
    for (int w = 0; w < 7; ++w)
    {
      for (int h = 0; h < 24; ++h)
	this.cells [w] [h] = new PlannerCell (context);
    }
    // The caller's list is copied into lines, so later changes to either list do not affect the
    // other.
    this.lines = new ArrayList<> ();
    this.lines.addAll (list);
    load (list);
  }
  
}
