// Stands in for androidx.fragment.app.FragmentManager: the activity's manager that its pager
// adapters are given; the adapters themselves attach the fragments' views.
package androidx.fragment.app;

public class FragmentManager {

    public FragmentManager() {
    }
}
