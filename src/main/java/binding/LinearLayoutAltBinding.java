/*
 * Gives the LinearLayout passed in the same ViewBinding wrapper, so it is reached through getRoot.
 */
package binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class LinearLayoutAltBinding implements ViewBinding {
  /** The root view of this binding. */
  @NonNull public final LinearLayout rootLayout;

  public LinearLayoutAltBinding(@NonNull LinearLayout rootLayout
  ) {
    // No null check is made here; the annotation only marks the expectation.
    this.rootLayout = rootLayout;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

}
