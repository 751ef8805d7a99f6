/*
 * Holds one planner entry: a listen value, a mode value, an app and a permissions string, start
 * and end strings, an image id, an action, and a Drawable kept only in memory. The eight value
 * fields are marked @Expose for Gson. writeToParcel and the Parcel constructor write and read
 * those same eight values in one fixed order, so entries can pass between Android components. The
 * Drawable is left out of both and is null after unparceling.
 */
package com.pelrelio.parent.planner;

import com.google.gson.annotations.Expose;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class PlannerData implements Parcelable
{

  private @Expose int listenToMe;
  private @Expose int modeOfUse;
  private @Expose String app;
  private @Expose String perms;
  private @Expose String ini;
  private @Expose String end;
  private @Expose int img;
  private @Expose int action;
  private Drawable drawable;
  
  
  public PlannerData (int listenToMe, int modeOfUse, String app, String perms, String ini, String end, int img, int action)
  {
    setListenToMe (listenToMe);
    setModeOfUse (modeOfUse);
    setApp (app);
    setPerms (perms);
    setIni (ini);
    setEnd (end);
    setImg (img);
    setAction (action); 
    drawable = null;
  }
  
  
  /**
   * Two entries are equal when both have a non-null ini and their app, listen and mode values
   * match. The ini, end, perms, img and action values are not compared, so entries for different
   * hours with the same setting are equal.
   */
  public boolean equals (Object obj)
  {
    boolean retVal = false;
    if (obj instanceof PlannerData)
    {
      PlannerData pd = (PlannerData) obj;
      if ( (this.getIni () != null) && (pd.getIni () != null) && (this.getApp ().equals (pd.getApp ())) )
      {
	if (this.getListenToMe () == pd.getListenToMe ())
	{
	  if (this.getModeOfUse () == pd.getModeOfUse ())
	    retVal = true;
	}
      }
    }
    return retVal;
  }


  /**
   * Uses the same three fields that equals compares, so equal entries hash alike; for example, app
   * null, listen 2 and mode -1 give (0*31+2)*31-1 = 61.
   */
  public int hashCode ()
  {
    int result = (app == null) ? 0 : app.hashCode ();
    result = 31 * result + listenToMe;
    result = 31 * result + modeOfUse;
    return result;
  }
  

  public int getAction()
  {
    return action;
  }

  public String getApp()
  {
    return app;
  }
  
  public Drawable getDrawable ()
  {
    return drawable;
  }

  public String getEnd()
  {
    return end;
  }

  public int getImg()
  {
    return img;
  }

  public String getIni()
  {
    return ini;
  }

  public int getListenToMe()
  {
    return listenToMe;
  }

  public int getModeOfUse()
  {
    return modeOfUse;
  }

  public String getPerms()
  {
    return perms;
  }

  public void setAction(int action)
  {
    this.action = action;
  }

  public void setApp(String app)
  {
    this.app = app;
  }

  public void setEnd(String end)
  {
    this.end = end;
  }

  public void setImg(int img)
  {
    this.img = img;
  }

  public void setIni(String ini)
  {
    this.ini = ini;
  }

  public void setListenToMe(int listenToMe)
  {
    this.listenToMe = listenToMe;
  }

  public void setModeOfUse(int modeOfUse)
  {
    this.modeOfUse = modeOfUse;
  }

  public void setPerms(String perms)
  {
    this.perms = perms;
  }


  public static final Parcelable.Creator<PlannerData> CREATOR = new Parcelable.Creator<PlannerData>()
  {
    public PlannerData createFromParcel(Parcel in)
    {
      return new PlannerData(in);
    }

    public PlannerData[] newArray(int size)
    {
      return new PlannerData[size];
    }
  };

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // This order must match the Parcel constructor exactly, because Parcel values are read back by
    // position.
    dest.writeInt(getListenToMe());
    dest.writeInt(getModeOfUse());
    dest.writeString(getApp());
    dest.writeString(getPerms());
    dest.writeString(getIni());
    dest.writeString(getEnd());
    dest.writeInt(getImg());
    dest.writeInt(getAction());
  }
  
  
  public PlannerData clone ()
  {
    // The copy refers to the same Drawable and String objects as this entry.
    return new PlannerData (listenToMe, modeOfUse, app, perms, ini, end, img, action, drawable);
  }

  
  protected PlannerData(Parcel in)
  {
    listenToMe = in.readInt();
    modeOfUse = in.readInt();
    app = in.readString();
    perms = in.readString();
    ini = in.readString();
    end = in.readString();
    img = in.readInt();
    action = in.readInt();
  }


  public PlannerData(int listenToMe, int modeOfUse, String app, String perms, String ini, String end, int img, int action, Drawable dr)
  {
    setListenToMe (listenToMe);
    setModeOfUse (modeOfUse);
    setApp (app);
    setPerms (perms);
    setIni (ini);
    setEnd (end);
    setImg (img);
    setAction (action); 
    drawable = dr;
  }

}
