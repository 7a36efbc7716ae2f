package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.graphics.drawable.Drawable;

/**
 * Puts a contact's or group's avatar into an image view: the remote picture when there is one,
 * otherwise a letter avatar, and the placeholder while the entity is not known yet.
 */
public class AvatarBinder {

    public static class Companion {

        public static void bindAvatar(Group group, Context context, ImageView avatarView, Drawable placeholder, int size) {
            if (group == null) {
                avatarView.setImageDrawable(placeholder);
            } else {
                bind(context, avatarView, placeholder, size, group.getAvatarUrl(), group.getTbId(), true, group.getName());
            }
        }

        public static void bindAvatar(Contact contact, Context context, ImageView avatarView, Drawable placeholder, int size) {
            if (contact == null) {
                avatarView.setImageDrawable(placeholder);
            } else {
                bind(context, avatarView, placeholder, size, contact.getAvatarUrl(), contact.getTbId(), false, contact.getDisplayName());
            }
        }

        public static void bindAvatar(User user, Context context, ImageView avatarView, Drawable placeholder, int size) {
            if (user == null) {
                avatarView.setImageDrawable(placeholder);
            } else {
                bind(context, avatarView, placeholder, size, user.getAvatarUrl(), user.getTbId(), false, user.getDisplayName());
            }
        }

        private static void bind(Context context, ImageView avatarView, Drawable placeholder, int size,
                                 String avatarUrl, int id, boolean group, String name) {
            if (!TextUtils.isEmpty(avatarUrl)) {
                ServiceLocator.getImageLoader(context)
                        .load(avatarUrl)
                        .placeholder(placeholder)
                        .resize(size, size)
                        .centerCrop()
                        .into(avatarView);
            } else {
                // A recycled row may still have a load pending for another avatar.
                ServiceLocator.getImageLoader(context).cancelRequest(avatarView);
                avatarView.setImageDrawable(new LetterAvatarDrawable(context, size, id, group, name));
            }
        }
    }
}
