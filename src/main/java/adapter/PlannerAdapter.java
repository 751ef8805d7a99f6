package adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelrelio.parent.R;
import com.pelrelio.parent.planner.PlannerData;

import java.util.ArrayList;

/**
 * The entries of one planner cell (PlannerGrid.PlannerCell), and the icon and label of each
 * listen value (0 self to 7 all) and mode-of-use value (0 to 3), as the planner popup shows them.
 */
public class PlannerAdapter extends android.widget.ArrayAdapter<PlannerData>
{
  private static final int[] LISTEN_ICONS = {R.drawable.ic_user_circle, R.drawable.ic_person_circle, R.drawable.ic_family, R.drawable.ic_building,
      R.drawable.ic_group_circle, R.drawable.ic_doctor, R.drawable.ic_other, R.drawable.ic_check};
  private static final int[] LISTEN_LABELS = {R.string.text_action_self_title, R.string.text_action_parent_title, R.string.text_action_family_title,
      R.string.text_action_school_title, R.string.text_action_both_title, R.string.text_action_doctor_title, R.string.text_action_other_title,
      R.string.text_action_all_title};
  private static final int[] MODE_ICONS = {R.drawable.ic_none, R.drawable.ic_car_seat, R.drawable.ic_no_sensible_use, R.drawable.ic_bedtime};
  private static final int[] MODE_LABELS = {R.string.text_mode_of_use_option_1, R.string.text_mode_of_use_option_2, R.string.text_mode_of_use_option_3,
      R.string.text_mode_of_use_option_4};

  public PlannerAdapter (Context context, ArrayList<PlannerData> items, int resource)
  {
    super (context, android.R.layout.simple_list_item_1, items);
  }

  /**
   * One small line an entry: its listen or mode label, or that it sets apps or settings.
   */
  @Override
  public View getView (int position, View convertView, ViewGroup parent)
  {
    TextView view = (TextView) super.getView (position, convertView, parent);
    PlannerData item = getItem (position);
    Context context = getContext ();
    view.setText ((item.getListenToMe () >= 0) ? getListenLabel (context, item.getListenToMe ()) : (item.getModeOfUse () >= 0) ? getModeLabel (context, item.getModeOfUse ())
        : context.getString (item.getApp ().isEmpty () ? R.string.planner_tab_settings : R.string.planner_tab_apps));
    view.setTextSize (10);
    view.setMinHeight (0);
    view.setPadding (2, 0, 2, 0);
    return view;
  }

  public static Drawable getListenIcon (Context context, int value)
  {
    return ContextCompat.getDrawable (context, LISTEN_ICONS [value]);
  }

  public static Drawable getModeIcon (Context context, int value)
  {
    return ContextCompat.getDrawable (context, MODE_ICONS [value]);
  }

  public static String getListenLabel (Context context, int value)
  {
    return context.getString (LISTEN_LABELS [value]);
  }

  public static String getModeLabel (Context context, int value)
  {
    return context.getString (MODE_LABELS [value]);
  }
}
