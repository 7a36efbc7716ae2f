/*
 * A slide-in attachment picker built on a panel view already in the given layout. The constructor
 * looks up that panel and, in bindViews, wires six buttons so each click is forwarded to the
 * AttachmentListener, if one is set. bindViews also registers a one-time layout listener. It saves
 * the panel's size into static fields and then hides the panel. show() and hide() then open and
 * close the panel with a circular reveal on Lollipop and later, or by a plain visibility change on
 * older versions. The visible flag flips as soon as either call starts, so repeated calls return
 * early.
 */
package com.allara.teamwork.ui.chat.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.allara.teamwork.R;

import unnamed.ViewUtils;

public class AttachmentPanel {
    public enum AttachmentType {
        GALLERY,
        PHOTO,
        VIDEO,
        LOCATION,
        CONTACT,
        DOCUMENT,
    }

    public interface AttachmentListener {
        void onGalleryClick();
        void onPhotoClick();
        void onVideoClick();
        void onLocationClick();
        void onContactClick();
        void onDocumentClick();
    }

    /**
     * Static, so every instance shares them; only the first global layout of a bound panel writes
     * them, and only show() reads them. They stay 0 until that layout runs, so show() called
     * earlier would reveal from x 0 with a final radius of 0.
     */
    private static int panelRight;
    private static int panelWidth;
    private static int panelHeight;

    private View panelView;

    private LinearLayout galleryButton;
    private ImageView galleryIcon;

    private LinearLayout photoButton;
    private ImageView photoIcon;

    private LinearLayout videoButton;
    private ImageView videoIcon;

    private LinearLayout locationButton;
    private ImageView locationIcon;

    private LinearLayout contactButton;
    private ImageView contactIcon;

    private LinearLayout documentButton;
    private ImageView documentIcon;

    /**
     * Logical state, set when show() or hide() starts rather than when its animation ends, so it
     * can be false while the collapse is still being drawn.
     */
    private boolean visible;

    private AttachmentListener listener;

    public void setListener(AttachmentListener listener) {
        this.listener = listener;
    }

    /**
     * The result of findViewById goes straight into bindViews, which dereferences it, so rootView
     * must contain a view with id panel_attachment.
     */
    public AttachmentPanel(View rootView) {
        panelView = rootView.findViewById(R.id.panel_attachment);
        bindViews(panelView);
    }

    public View getPanelView() {
        return panelView;
    }

    public boolean isPanelShown() {
        return visible;
    }

    /**
     * A disabled button is dimmed to half alpha and stops taking clicks; enabling restores full
     * opacity. Calling it again with the same values just reapplies the same state.
     */
    public void setTypeEnabled(AttachmentType type, boolean isEnabled) {
        View btn;
        switch (type) {
            case GALLERY: btn = galleryButton; break;
            case PHOTO: btn = photoButton; break;
            case VIDEO: btn = videoButton; break;
            case LOCATION: btn = locationButton; break;
            case CONTACT: btn = contactButton; break;
            case DOCUMENT: btn = documentButton; break;
            // Gives btn a definite value so the null check below compiles; a constant not listed
            // above leaves every button untouched.
            default: btn = null;
        }
        if (btn != null) {
            if (isEnabled) {
                ViewCompat.setAlpha(btn, 1.0f);
            } else {
                ViewCompat.setAlpha(btn, 0.5f);
            }
            btn.setEnabled(isEnabled);
        }
    }

    private void bindViews(final View root) {
        final Context context = root.getContext();

        // Returning true consumes touches that reach the panel background, so taps between the
        // buttons do not fall through to views behind the panel; the child buttons still receive
        // their own clicks.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Runs once: it saves the panel's right edge and size for show(), removes itself, then
        // hides the panel. The panel must therefore be laid out visible at least once before
        // show() has real numbers. Below API 16 only the older removeGlobalOnLayoutListener name
        // exists.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                panelRight = root.getRight();
                panelWidth = root.getWidth();
                panelHeight = root.getHeight();
                if (Build.VERSION.SDK_INT < 16) {
                    root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                root.setVisibility(View.GONE);
            }
        });

        // Each of the six buttons below follows the same pattern: find the row and its icon, give
        // the icon a circle background tinted with that button's colour, and forward clicks to the
        // listener only when one is set.
        galleryButton = (LinearLayout) root.findViewById(R.id.btn_gallery);
        galleryIcon = (ImageView) root.findViewById(R.id.icon_gallery);
        Drawable background1 = ViewUtils.getTintedDrawable(context.getResources(), R.drawable.circle_background, Color.parseColor("#FBC02D"));
        ViewUtils.setBackgroundCompat(galleryIcon, background1);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGalleryClick();
                }
            }
        });

        photoButton = (LinearLayout) root.findViewById(R.id.btn_camera);
        photoIcon = (ImageView) root.findViewById(R.id.icon_camera);
        Drawable background2 = ViewUtils.getTintedDrawable(context.getResources(), R.drawable.circle_background, Color.parseColor("#3F51B5"));
        ViewUtils.setBackgroundCompat(photoIcon, background2);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPhotoClick();
                }
            }
        });

        videoButton = (LinearLayout) root.findViewById(R.id.btn_video);
        videoIcon = (ImageView) root.findViewById(R.id.icon_video);
        Drawable background3 = ViewUtils.getTintedDrawable(context.getResources(), R.drawable.circle_background, Color.parseColor("#E53935"));
        ViewUtils.setBackgroundCompat(videoIcon, background3);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVideoClick();
                }
            }
        });

        locationButton = (LinearLayout) root.findViewById(R.id.btn_location);
        locationIcon = (ImageView) root.findViewById(R.id.icon_location);
        Drawable background4 = ViewUtils.getTintedDrawable(context.getResources(), R.drawable.circle_background, Color.parseColor("#4CAF50"));
        ViewUtils.setBackgroundCompat(locationIcon, background4);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLocationClick();
                }
            }
        });

        contactButton = (LinearLayout) root.findViewById(R.id.btn_contact);
        contactIcon = (ImageView) root.findViewById(R.id.icon_contact);
        Drawable background5 = ViewUtils.getTintedDrawable(context.getResources(), R.drawable.circle_background, Color.parseColor("#4FC3F7"));
        ViewUtils.setBackgroundCompat(contactIcon, background5);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onContactClick();
                }
            }
        });

        documentButton = (LinearLayout) root.findViewById(R.id.btn_paperclip);
        documentIcon = (ImageView) root.findViewById(R.id.icon_paperclip);
        Drawable background6 = ViewUtils.getTintedDrawable(context.getResources(), R.drawable.circle_background, Color.parseColor("#1E88E5"));
        ViewUtils.setBackgroundCompat(documentIcon, background6);
        documentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDocumentClick();
                }
            }
        });
    }

    /**
     * Returns at once when already shown, so a second call neither restarts the reveal nor
     * recreates the animator.
     */
    public void show() {
        if (visible) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The circle grows from the top at the saved right coordinate, from radius 0 up to the
            // panel diagonal. For example, a 300 by 400 panel ends at hypot(300, 400) = 500, which
            // is enough to cover the whole panel from that corner.
            Animator anim = ViewAnimationUtils.createCircularReveal(panelView, panelRight, 0, 0, (float) Math.hypot(panelWidth, panelHeight));
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The panel is GONE after the first layout, so it is made visible when the
                    // reveal starts; otherwise the animation would have nothing to draw.
                    panelView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();
        } else {
            panelView.setVisibility(View.VISIBLE);
        }

        // Set without waiting for the animation, so hide() may start collapsing a panel that is
        // still being revealed.
        visible = true;
    }

    public void hide() {
        if (!visible) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Unlike show(), this reads the panel's current bounds instead of the saved static
            // ones, shrinking from the diagonal back to radius 0.
            Animator anim = ViewAnimationUtils.createCircularReveal(panelView, panelView.getRight(), 0, (float) Math.hypot(panelView.getWidth(), panelView.getHeight()), 0);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    panelView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // show() may have been called while the collapse was running and set visible
                    // back to true; in that case the panel is left visible instead of being
                    // hidden.
                    if (!visible) {
                        panelView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();
        } else {
            // Without the animation API the panel is hidden at once and visible is cleared right
            // after.
            panelView.setVisibility(View.GONE);
        }

        visible = false;
    }
}
