/*
 * Lets a parent learn when an AppFragment child attaches or finishes.
 */
package app.fragment;

public interface AppFragmentChildListener {
    void onAppFragmentChildAttach(AppFragment child);
    void onAppFragmentChildDetach();
}
