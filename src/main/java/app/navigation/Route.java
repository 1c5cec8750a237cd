/*
 * A navigation destination: the fragment class to show and the Bundle of arguments it receives.
 */
package app.navigation;

import android.os.Bundle;

import app.fragment.AppFragment;

public interface Route {
    Class<? extends AppFragment> getTarget();
    Bundle getParams();
}
