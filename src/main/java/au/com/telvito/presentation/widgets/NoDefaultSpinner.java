/*
 * A Spinner that can show no item selected, with blankSelectionText in hint colour in its place.
 * setAdapter wraps the given adapter in a dynamic proxy whose handler forwards every call
 * unchanged, except getView for a negative position. It then forces the selected position to -1
 * through reflection on AdapterView's non-public setters. The blank view is the adapter's own view
 * for position 0, given new text and colour.
 */
package au.com.telvito.presentation.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import au.com.telvito.R;

import app.util.AppUtils;
import app.util.DebugLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NoDefaultSpinner extends Spinner {
  public String blankSelectionText;
  
  public NoDefaultSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Until setBlankSelectionText is called, the blank view shows empty text.
    blankSelectionText = "";
  }
  
  /**
   * Sets both the next and the current selected position to -1; any reflection failure is rethrown
   * as a RuntimeException.
   */
  public final void resetSelection() {
    try {
      Method setNextSelectedPositionInt = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
      setNextSelectedPositionInt.setAccessible(true);
      setNextSelectedPositionInt.invoke(this, -1);
      Method setSelectedPositionInt = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
      setSelectedPositionInt.setAccessible(true);
      setSelectedPositionInt.invoke(this, -1);      
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  public void setAdapter(SpinnerAdapter spinnerAdapter) {
    DebugLog.logWarning("NDS", "spinnerAdapter class name: " + spinnerAdapter.getClass().getName());  
    
    // The proxy implements only SpinnerAdapter, so getAdapter returns the proxy, which cannot be
    // cast to the original adapter class. The reset runs after super.setAdapter so it overrides
    // whatever position that call chose.
    super.setAdapter((SpinnerAdapter)Proxy.newProxyInstance(spinnerAdapter.getClass().getClassLoader(), new Class[] { SpinnerAdapter.class }, new AdapterViewHandler(spinnerAdapter)));
    resetSelection();
  }

  public void setBlankSelectionText(String blankSelectionText) {
    this.blankSelectionText = blankSelectionText;
  }

  // Shows the blank selection text when the spinner asks for the view of a negative position
  public final class AdapterViewHandler implements InvocationHandler {
    public SpinnerAdapter adapter;
    public Method getViewMethod;
        
    public AdapterViewHandler(SpinnerAdapter adapter) {
      super();
      this.adapter = adapter;
      try {
        getViewMethod = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }      
    }

    public final View getBlankAwareView(int position, View arg1, ViewGroup arg2) throws IllegalAccessException {
      if (position < 0) {
        // The adapter's view for position 0 must be a TextView, or the cast throws.
        TextView emptySelectionView = (TextView)adapter.getView(0, arg1, arg2);
        emptySelectionView.setText(blankSelectionText);
        emptySelectionView.setTextColor(AppUtils.getColor(R.color.hint_foreground_light));
        return emptySelectionView;
      }
      else {
        return adapter.getView(position, arg1, arg2);
      }      
    }
    
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      try {
        // Only getView with a negative position is intercepted; getDropDownView and every other
        // call reach the adapter as is.
        if (method.equals(getViewMethod) && (Integer)args[0] < 0) {
          return getBlankAwareView((Integer)args[0], (View)args[1], (ViewGroup)args[2]);
        } else {
          return method.invoke(adapter, args);
        }
      } catch (InvocationTargetException e) {
        // Unwrapping lets the adapter's own exceptions pass through unchanged rather than as an
        // InvocationTargetException.
        throw e.getTargetException();
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }      
  }  
}
