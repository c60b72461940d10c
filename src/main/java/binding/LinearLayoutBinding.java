/*
 * Wraps a LinearLayout built elsewhere as a ViewBinding, so code expecting a binding gets that
 * layout back.
 */
package binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class LinearLayoutBinding implements ViewBinding {
  /** The root view of this binding. */
  @NonNull public final LinearLayout rootLayout;



  public LinearLayoutBinding(@NonNull LinearLayout rootLayout
  ) {
    this.rootLayout = rootLayout;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the stored field, the same instance given to the constructor.
    return rootLayout;
  }


}
