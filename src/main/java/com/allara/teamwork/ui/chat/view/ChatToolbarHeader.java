/*
 * Shows the chat's avatar, name and status line in a header placed inside the screen's Toolbar,
 * filled from a Contact or a Group. The constructor inflates the header and attaches it, first
 * removing any earlier header found by its tag, so one toolbar never holds two. setChatInfo must
 * run before bindInfo and before the header is tapped, because both read chatInfo. Status text and
 * status visibility are changed separately through setStatus, showStatus and hideStatus.
 */
package com.allara.teamwork.ui.chat.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.view.CircularImageView;

import unnamed.Contact;
import unnamed.Entity;
import unnamed.Group;
import unnamed.IntentHelper;
import unnamed.LetterAvatarDrawable;
import unnamed.ServiceLocator;
import unnamed.ViewUtils;

/**
 * 会话页面标题栏信息.
 * */
public class ChatToolbarHeader {
    private ChatFragment chatFragment;
    private Context context;
    private TextView statusView;    //  会话状态.
    private TextView nameView;  // 会话名称.
    private CircularImageView avatarView;   // 会话头像.
    /**
     * Conversation shown by the header, set through setChatInfo. A Contact takes the contact
     * branch of bindInfo; any other value is cast to Group.
     */
    private Entity chatInfo;

    public ChatToolbarHeader(Context context, ChatFragment chatFragment, Toolbar toolbar) {
        this.context = context;
        this.chatFragment = chatFragment;
        initHeaderView(context, toolbar);
    }

    private void initHeaderView(Context context, Toolbar toolbar) {
        // The view is inflated without a parent, so its layout params must be set by hand: full
        // width, height wrapping the content.
        final View view = LayoutInflater.from(context).inflate(R.layout.view_chat_toolbar_header, null, false);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // This tag is the key the lookup below uses to find and replace a header added by an
        // earlier instance on the same toolbar.
        view.setTag("ToolbarHeader");

        avatarView = view.findViewById(R.id.iv_avatar);
        nameView = view.findViewById(R.id.tv_name);
        statusView = (TextView) view.findViewById(R.id.tv_status);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // chatInfo is read at tap time, so the entity from the latest setChatInfo call is
                // opened. Its tbId and whether it is a Group decide which detail screen opens.
                IntentHelper.openGroupOrContact((BaseActivity) chatFragment.getActivity(), chatFragment.getTeamworkApplication(), chatInfo.getTbId(), chatInfo instanceof Group, false);
            }
        });

        // 添加view到Toolbar的布局中.
        View oldHeader = toolbar.findViewWithTag("ToolbarHeader");
        // Removing the old header before adding the new one keeps repeated construction for the
        // same toolbar from stacking headers.
        if (oldHeader != null) {
            toolbar.removeView(oldHeader);
        }
        toolbar.addView(view);
    }

    public void setChatInfo(Entity chatInfo) {
        this.chatInfo = chatInfo;
    }

    /**
     * 同步会话基本信息.
     * */
    public void bindInfo() {
        Resources resources = context.getResources();
        int avatarSize;

        if (chatInfo instanceof Contact) {
            Contact contact = (Contact) chatInfo;

            if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                // A remote avatar loads with the default contact placeholder and is resized to a
                // size_36 square, then centre-cropped to fill it.
                ServiceLocator.getImageLoader(context).load(contact.getAvatarUrl())
                        .placeholder(ViewUtils.getDefaultAvatarDrawable(resources))
                        .resize(resources.getDimensionPixelSize(R.dimen.size_36), resources.getDimensionPixelSize(R.dimen.size_36))
                        .centerCrop()
                        .into(avatarView);
            } else {
                // With no avatar URL, a letter avatar is drawn from the tbId and display name. The
                // false flag here is the contact case; the group branch passes true.
                avatarSize = resources.getDimensionPixelSize(R.dimen.size_36);
                avatarView.setImageDrawable(new LetterAvatarDrawable(context, avatarSize, contact.getTbId(), false, contact.getDisplayName()));
            }

            nameView.setText(contact.getDisplayName());

        } else {
            // Every non-Contact entity is treated as a Group, which uses getName where a Contact
            // uses getDisplayName.
            Group group = (Group) chatInfo;

            if (!TextUtils.isEmpty(group.getAvatarUrl())) {
                ServiceLocator.getImageLoader(context).load(group.getAvatarUrl())
                        .placeholder(ViewUtils.getDefaultGroupDrawable(resources))
                        .resize(resources.getDimensionPixelSize(R.dimen.size_36), resources.getDimensionPixelSize(R.dimen.size_36))
                        .centerCrop()
                        .into(avatarView);
            } else {
                avatarSize = resources.getDimensionPixelSize(R.dimen.size_36);
                avatarView.setImageDrawable(new LetterAvatarDrawable(context, avatarSize, group.getTbId(), true, group.getName()));
            }

            nameView.setText(group.getName());
        }
    }

    /**
     * UI变化: 更新状态.
     * */
    public void setStatus(String status) {
        // Only the text changes; whether the line is visible is left to showStatus and hideStatus.
        statusView.setText(status);
    }

    /**
     * UI变化: 显示状态.
     * */
    public void showStatus() {
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * UI变化: 隐藏状态.
     * */
    public void hideStatus() {
        statusView.setVisibility(View.GONE);
    }
}
