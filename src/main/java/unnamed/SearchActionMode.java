/*
 * Action mode callback that replaces the action bar content with a single-line search field and
 * reports to a SearchListener. It calls onSearchOpened once the field is in place, onQueryChanged
 * on every edit, and onSearchClosed when the mode ends. The field exists only after
 * onCreateActionMode has run, so getQuery and the clear action depend on that. The listener can be
 * set or replaced at any time; each callback reads the current listener and is skipped when it is
 * null.
 */
package unnamed;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

public class SearchActionMode
  implements ActionMode.Callback
{
  private Context context;
  private EditText searchField;
  private SearchActionMode.SearchListener listener;
  
  public void setListener(SearchActionMode.SearchListener listener)
  {
    this.listener = listener;
  }
  
  public SearchActionMode(Context context)
  {
    this.context = context;
  }
  
  /**
   * Returns null until onCreateActionMode has created the field.
   */
  public String getQuery()
  {
    String query = null;
    if (searchField != null) {
      query = searchField.getText().toString();
    }
    return query;
  }
  
  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu)
  {
    mode.getMenuInflater().inflate(R.menu.menu_search_mode, menu);
    menu.findItem(R.id.action_search_clear).setIcon(ViewUtils.getTintedDrawableFromContext(context, R.drawable.ic_action_search_clear, R.color.brand_primary));
    
    searchField = new EditText(context);
    searchField.requestFocus();
    searchField.setSingleLine();
    searchField.setHint(R.string.search_hint);
    searchField.setTextSize(18.0F);
    searchField.setTextColor(ContextCompat.getColor(context, R.color.grey_text));
    // Zero is a fully transparent colour, so the action bar shows through behind the text.
    searchField.setBackgroundColor(0);
    searchField.addTextChangedListener(new TextWatcher()
    {
      public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
      
      public void onTextChanged(CharSequence text, int start, int before, int count)
      {
        if (listener != null) {
          listener.onQueryChanged(text.toString());
        }
      }
      
      public void afterTextChanged(Editable editable) {}
    });
    mode.setCustomView(searchField);
    // Runs after setCustomView, so the field is already attached when the listener is told the
    // search opened.
    if (listener != null) {
      listener.onSearchOpened();
    }
    return true;
  }
  
  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu)
  {
    // False tells the framework that nothing in the menu changed.
    return false;
  }
  
  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem)
  {
    if (menuItem.getItemId() == R.id.action_search_clear)
    {
      searchField.setText("");
      if (listener != null) {
        listener.onQueryChanged("");
      }
    }
    // Returns true for every item, so items other than clear are consumed with no action.
    return true;
  }
  
  @Override
  public void onDestroyActionMode(ActionMode mode)
  {
    if (listener != null) {
      listener.onSearchClosed();
    }
  }
  
  public static abstract interface SearchListener
  {
    public abstract void onSearchOpened();
    
    public abstract void onQueryChanged(String query);
    
    public abstract void onSearchClosed();
  }
}
