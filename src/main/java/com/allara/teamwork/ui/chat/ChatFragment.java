package com.allara.teamwork.ui.chat;

import com.allara.teamwork.ui.BaseFragment;

public class ChatFragment extends BaseFragment {
}
