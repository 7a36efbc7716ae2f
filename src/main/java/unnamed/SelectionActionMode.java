/*
 * Action mode callback for a multi-item selection. It shows the number of selected items in the
 * bar, chooses which actions to show based on the selection, and forwards prepare, click and
 * destroy events to a SelectionListener. setItems replaces the list wholesale, and the list is
 * read only when the mode is prepared, so the title and menu reflect a new list only after the
 * mode is prepared again, as ActionMode.invalidate does. Locate is shown only when exactly one
 * item is selected, and open-link only when every selected item has the type "LINK".
 */
package unnamed;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

public class SelectionActionMode
  implements ActionMode.Callback
{
  private Context context;
  private ArrayList<MessageLibraryItem> items;
  private SelectionActionMode.SelectionListener listener;
  
  public void setListener(SelectionActionMode.SelectionListener listener)
  {
    this.listener = listener;
  }
  
  public SelectionActionMode(Context context)
  {
    this.context = context;
    // Starts empty so that onPrepareActionMode has a list to read before setItems is called.
    items = new ArrayList();
  }
  
  public void setItems(ArrayList<MessageLibraryItem> items)
  {
    this.items = items;
  }
  
  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu)
  {
    // The custom TextView created below is what onPrepareActionMode later casts and fills with the
    // count.
    mode.getMenuInflater().inflate(R.menu.menu_media_selection, menu);
    menu.findItem(R.id.action_media_locate).setIcon(ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_action_media_locate, R.color.brand_primary));
    
    menu.findItem(R.id.action_media_open_link).setIcon(ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_action_media_open_link, R.color.brand_primary));
    
    menu.findItem(R.id.action_media_forward).setIcon(ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_action_media_forward, R.color.brand_primary));
    
    menu.findItem(R.id.action_media_delete).setIcon(ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_action_media_delete, R.color.brand_primary));
    
    TextView textView = new TextView(context);
    textView.setTextSize(18.0F);
    textView.setTextColor(ContextCompat.getColor(context, R.color.grey_text));
    mode.setCustomView(textView);
    return true;
  }
  
  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu)
  {
    if (mode.getCustomView() != null)
    {
      TextView textView = (TextView)mode.getCustomView();
      // An empty selection clears the title instead of showing 0.
      if (items.size() == 0) {
        textView.setText("");
      } else {
        textView.setText(Integer.toString(items.size()));
      }
    }
    menu.findItem(R.id.action_media_locate).setVisible(items.size() == 1);
    
    // Starts true, so an empty selection also shows open-link. For example, zero items leave
    // allLinks true, while one MEDIA item plus one LINK item set it to false.
    boolean allLinks = true;
    Iterator<MessageLibraryItem> iterator = items.iterator();
    while (iterator.hasNext())
    {
      MessageLibraryItem item = iterator.next();
      if (!item.getType().equals("LINK")) {
        allLinks = false;
      }
    }
    menu.findItem(R.id.action_media_open_link).setVisible(allLinks);
    if (listener != null) {
      listener.onPrepare();
    }
    return false;
  }
  
  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem)
  {
    if (listener != null) {
      // Every click, including delete and forward, goes to the listener; this class carries out no
      // action itself.
      listener.onItemClick(menuItem);
    }
    return true;
  }
  
  @Override
  public void onDestroyActionMode(ActionMode mode)
  {
    if (listener != null) {
      listener.onDestroy();
    }
  }
  
  public static abstract interface SelectionListener
  {
    public abstract void onPrepare();
    
    public abstract void onItemClick(MenuItem menuItem);
    
    public abstract void onDestroy();
  }
}
