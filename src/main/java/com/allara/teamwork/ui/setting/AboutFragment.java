/*
 * Shows the about screen, filling its version label with the app version name prefixed by v, so
 * version 2.4 reads v2.4. Views looked up by findCachedView are cached per id, and the cache is
 * emptied in onDestroyView. Companion.newInstance builds the fragment with an action bar title and
 * an empty arguments Bundle.
 */
package com.allara.teamwork.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allara.teamwork.ui.BaseFragment;

import java.util.HashMap;

import unnamed.DeviceUtil;
import unnamed.R;

public final class AboutFragment extends BaseFragment {
    /**
     * Single shared factory instance, reached as AboutFragment.Companion.
     */
    public static final Companion Companion = new Companion();
    private HashMap viewCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_about, viewGroup, false);
        if (inflate != null) {
            TextView textView = (TextView) inflate.findViewById(R.id.aboutVersion);
            textView.setText("v" + DeviceUtil.getVersionName(getActivity()));
        }
        return inflate;
    }

    @Override
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            // Before onCreateView or after the view is destroyed there is no root view, so null is
            // returned and nothing is cached.
            View view2 = getView();
            if (view2 == null) {
                return null;
            }
            View findViewById = view2.findViewById(i);
            this.viewCache.put(Integer.valueOf(i), findViewById);
            return findViewById;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the cache keeps views of a destroyed hierarchy from being returned once the
        // view is recreated.
        clearViewCache();
    }

    public static final class Companion {
        private Companion() {
        }

        public final AboutFragment newInstance(String mActionBarTitle) {
            AboutFragment aboutFragment = new AboutFragment();
            Bundle bundle = new Bundle();
            // The title goes through setActionBarTitle, not the Bundle, which stays empty.
            aboutFragment.setActionBarTitle(mActionBarTitle);
            aboutFragment.setArguments(bundle);
            return aboutFragment;
        }
    }
}
