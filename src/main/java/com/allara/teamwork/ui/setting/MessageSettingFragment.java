/*
 * Lets the user toggle in-app message sound effects, voice autoplay and a floating menu, each
 * stored in SessionStore. onViewCreated wires a click listener on each row layout, then loads the
 * saved value into that row's switch, and for the last two rows into a description text as well.
 * Every lookup goes through findCachedView, which caches views per id; the cache is emptied in
 * onDestroyView. The floating menu row is hidden but still wired.
 */
package com.allara.teamwork.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.allara.teamwork.ui.BaseFragment;

import java.util.HashMap;

import unnamed.R;
import unnamed.SessionStore;

public final class MessageSettingFragment extends BaseFragment {
    public static final Companion Companion = new Companion();
    /**
     * Lazily built map from view id to View; its entries are only valid while the fragment's view
     * exists.
     */
    private HashMap viewCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_message_setting, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        ((LinearLayout) findCachedView(R.id.inAppMessageSoundEffectButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                SwitchCompat switchCompat = (SwitchCompat) MessageSettingFragment.this.findCachedView(R.id.inAppMessageSoundEffectSwitch);
                // z is the new value: with the switch off, z is true.
                boolean z = !switchCompat.isChecked();
                SwitchCompat switchCompat2 = (SwitchCompat) MessageSettingFragment.this.findCachedView(R.id.inAppMessageSoundEffectSwitch);
                // Flips the switch by reading its state again; since nothing changed it in
                // between, it ends equal to z, the value stored next.
                switchCompat2.setChecked(true ^ ((SwitchCompat) MessageSettingFragment.this.findCachedView(R.id.inAppMessageSoundEffectSwitch)).isChecked());
                SessionStore.setMessageSettingInAppMessageSound(MessageSettingFragment.this.getActivity(), z);
            }
        });
        SwitchCompat switchCompat = (SwitchCompat) findCachedView(R.id.inAppMessageSoundEffectSwitch);
        // The listener is attached first, and the saved value is then applied without being stored
        // again.
        switchCompat.setChecked(SessionStore.isMessageSettingInAppMessageSound(getActivity()));
        ((LinearLayout) findCachedView(R.id.autoPlayVoiceButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                SwitchCompat switchCompat2 = (SwitchCompat) MessageSettingFragment.this.findCachedView(R.id.autoPlayVoiceSwitch);
                // Same toggle pattern: the new value picks the on or off description, then updates
                // the switch and SessionStore.
                boolean z = !switchCompat2.isChecked();
                ((TextView) MessageSettingFragment.this.findCachedView(R.id.autoPlayVoiceDescription)).setText(z ? R.string.turn_on_auto_play_voice : R.string.turn_off_auto_play_voice);
                SwitchCompat switchCompat3 = (SwitchCompat) MessageSettingFragment.this.findCachedView(R.id.autoPlayVoiceSwitch);
                switchCompat3.setChecked(z);
                SessionStore.setMessageSettingAutoplayVoice(MessageSettingFragment.this.getActivity(), z);
            }
        });
        ((TextView) findCachedView(R.id.autoPlayVoiceDescription)).setText(SessionStore.isMessageSettingAutoplayVoice(getActivity()) ? R.string.turn_on_auto_play_voice : R.string.turn_off_auto_play_voice);
        SwitchCompat switchCompat2 = (SwitchCompat) findCachedView(R.id.autoPlayVoiceSwitch);
        switchCompat2.setChecked(SessionStore.isMessageSettingAutoplayVoice(getActivity()));
        LinearLayout linearLayout = (LinearLayout) findCachedView(R.id.floatingMenuSettingButton);
        // Hidden with GONE, so the row takes no space and gets no taps, though its listener and
        // state below are still set.
        linearLayout.setVisibility(View.GONE);
        ((LinearLayout) findCachedView(R.id.floatingMenuSettingButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view2) {
                SwitchCompat switchCompat3 = (SwitchCompat) MessageSettingFragment.this.findCachedView(R.id.floatingMenuSettingSwitch);
                // Mirrors the autoplay row, using the floating menu strings and flag.
                boolean z = !switchCompat3.isChecked();
                ((TextView) MessageSettingFragment.this.findCachedView(R.id.floatingMenuSettingDescription)).setText(z ? R.string.turn_on_floating_menu : R.string.turn_off_floating_menu);
                SwitchCompat switchCompat4 = (SwitchCompat) MessageSettingFragment.this.findCachedView(R.id.floatingMenuSettingSwitch);
                switchCompat4.setChecked(z);
                SessionStore.setMessageSettingFloatingMenu(MessageSettingFragment.this.getActivity(), z);
            }
        });
        ((TextView) findCachedView(R.id.floatingMenuSettingDescription)).setText(SessionStore.isMessageSettingFloatingMenu(getActivity()) ? R.string.turn_on_floating_menu : R.string.turn_off_floating_menu);
        SwitchCompat switchCompat3 = (SwitchCompat) findCachedView(R.id.floatingMenuSettingSwitch);
        switchCompat3.setChecked(SessionStore.isMessageSettingFloatingMenu(getActivity()));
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
            // Returns null without caching while no view exists, so calls before onCreateView or
            // after onDestroyView get null.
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
        // Clears views of the old hierarchy so a recreated view is looked up afresh.
        clearViewCache();
    }

    public static final class Companion {
        private Companion() {
        }

        public final MessageSettingFragment newInstance(String mActionBarTitle) {
            MessageSettingFragment messageSettingFragment = new MessageSettingFragment();
            Bundle bundle = new Bundle();
            // The Bundle passed as arguments is empty; the title is set directly on the fragment.
            messageSettingFragment.setActionBarTitle(mActionBarTitle);
            messageSettingFragment.setArguments(bundle);
            return messageSettingFragment;
        }
    }
}
