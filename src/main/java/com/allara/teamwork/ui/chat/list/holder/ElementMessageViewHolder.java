/*
 * Renders a message whose content is a FilePayload of elements as a horizontally scrolling
 * carousel of cards below the bubble. The constructor computes the card sizes once from the screen
 * width. bind first lets ChatMessageViewHolder.bind fill in the common row, then swaps the bubble
 * and content layout params so the content sits under the bubble. For the carousel layout type,
 * each bind drops the old carousel and builds a SnapHorizontalScrollView with one CardView per
 * element, holding an optional image, title, subtitle, button menu and tap action. Any other
 * layout type, or a missing one, is only logged.
 */
package com.allara.teamwork.ui.chat.list.holder;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.bot.BotActionController;
import com.allara.teamwork.ui.bot.BotActionMenu;
import com.allara.teamwork.ui.bot.BotBubbleActionController;
import com.allara.teamwork.ui.view.SnapHorizontalScrollView;

import unnamed.ChatAdapter;
import unnamed.DebugLog;
import unnamed.FilePayload;
import unnamed.ChatMessage;
import unnamed.MessageRowData;
import unnamed.OutgoingMessage;
import unnamed.ServiceLocator;
import unnamed.ViewUtils;

public class ElementMessageViewHolder extends ChatMessageViewHolder {

    private FrameLayout carouselContainer;

    /**
     * Pixel sizes computed once in the constructor; halfCardWidth is used as the image height of
     * every card.
     */
    private int screenWidth;
    private int maxCarouselWidth;
    private int cardWidth;
    private int halfCardWidth;
    private int cornerRadius;

    /**
     * Carousel width cap in dp, converted to pixels and stored in maxCarouselWidth.
     */
    private static final int CAROUSEL_MAX_WIDTH = 480;

    public ElementMessageViewHolder(View itemView, ChatAdapter adapter, ChatAdapter.ChatListener listener) {
        super(itemView, adapter, listener);

        // screenWidthDp is converted to pixels; e.g. 400 dp at a density of 2 gives 800 px,
        // compared against a cap of 480 dp = 960 px.
        screenWidth = (int) ViewUtils.dpToPixels(context, context.getResources().getConfiguration().screenWidthDp);
        maxCarouselWidth = (int) ViewUtils.dpToPixels(context, CAROUSEL_MAX_WIDTH);
        // If the screen is no wider than the cap, the card spans the screen minus the avatar's
        // left inset, the avatar size, the card margin and the right message margin. Wider screens
        // use the cap itself.
        if(screenWidth <= maxCarouselWidth) {
            cardWidth = screenWidth - context.getResources().getDimensionPixelSize(R.dimen.incoming_avatar_extra_left)
                    - context.getResources().getDimensionPixelSize(R.dimen.sender_avatar_size)
                    - context.getResources().getDimensionPixelSize(R.dimen.card_extra_margin)
                    - context.getResources().getDimensionPixelSize(R.dimen.message_extra_right);
        } else {
            cardWidth = maxCarouselWidth;
        }
        halfCardWidth = cardWidth / 2;
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen.corner_radius_4px);

        carouselContainer = itemView.findViewById(R.id.carousel_container);
    }

    @Override
    public void bind(MessageRowData data, final ChatAdapter adapter) {
        // The base bind must run first, because the bubble, content and avatar params it sets are
        // overwritten below.
        super.bind(data, adapter);

        ChatMessage message = data.getMessage();
        // The cast requires every message bound here to carry a FilePayload; any other content
        // type throws ClassCastException.
        FilePayload filePayload = (FilePayload) message.getContent();

        if(message instanceof OutgoingMessage) {
            // Outgoing
            final RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The content sits below the bubble and is pulled up 8 dp by a negative top margin.
            // Outgoing content is pinned to the parent's left with element_margin, and incoming
            // content to the right.
            contentParams.addRule(RelativeLayout.BELOW, R.id.main_bubble_container);
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            contentParams.topMargin = (int) -ViewUtils.dpToPixels(context, 8);
            contentParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.element_margin);

            contentContainer.setLayoutParams(contentParams);
            contentContainer.setGravity(Gravity.RIGHT);

            final RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Unlike the base bind, these bubble params carry no margins.
            bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            bubbleContainer.setLayoutParams(bubbleParams);
        } else {
            // Incoming
            final RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            contentParams.addRule(RelativeLayout.BELOW, R.id.main_bubble_container);
            contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            contentParams.topMargin = (int) -ViewUtils.dpToPixels(context, 8);
            contentParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.element_margin);

            contentContainer.setLayoutParams(contentParams);
            contentContainer.setGravity(Gravity.LEFT);

            final RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bubbleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            bubbleContainer.setLayoutParams(bubbleParams);

            // The avatar params are rebuilt here because the base bind's set was replaced along
            // with the other layout work of this branch.
            final RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.sender_avatar_size), context.getResources().getDimensionPixelSize(R.dimen.sender_avatar_size));
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            avatarParams.topMargin = (int) ViewUtils.dpToPixels(context, 2);
            avatarParams.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.incoming_avatar_extra_left);
            avatarParams.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.message_extra_right);

            avatarView.setLayoutParams(avatarParams);
        }

        if(filePayload.getLayoutType() != null) {
            switch(filePayload.getLayoutType()) {
                case carousel:
                    // The whole carousel is rebuilt on each bind, so cards left from the row's
                    // previous message are removed first.
                    carouselContainer.removeAllViews();

                    SnapHorizontalScrollView scrollView = new SnapHorizontalScrollView(context);
                    LinearLayout carouselLayout = new LinearLayout(context);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    carouselLayout.setLayoutParams(layoutParams);

                    // Card gaps: 5 dp sideways and at the bottom, 1 dp on top; text inside cards
                    // gets 10 dp padding.
                    int spacing = (int) ViewUtils.dpToPixels(context, 5);
                    int marginTop = (int) ViewUtils.dpToPixels(context, 1);
                    int marginBottom = spacing;

                    int padding = (int) ViewUtils.dpToPixels(context, 10);

                    int contentPadding = context.getResources().getDimensionPixelSize(R.dimen.incoming_bubble_extra_left);
                    // Both the inner layout and the scroll view's paddingLeft use the incoming
                    // bubble inset.
                    carouselLayout.setPadding(contentPadding, 0, 0, 0);

                    scrollView.setPaddingLeft(contentPadding);

                    scrollView.addView(carouselLayout);
                    scrollView.setHorizontalScrollBarEnabled(false);

                    int imageWidth;
                    // Each card image is half a card wide in height, e.g. a 700 px card gives a
                    // 350 px image.
                    int imageHeight = halfCardWidth;

                    if(filePayload.getElements() != null) {
                        int numberOfElements = filePayload.getElements().size();

                        // With two or more elements, each card is the screen width divided by 1.5,
                        // so one and a half cards fit across; e.g. 800 / 1.5 = 533 px. If that
                        // exceeds the pixel cap, the card width minus element_margin is used
                        // instead.
                        if(numberOfElements > 1) {
                            // 1.5 elements
                            double tempWidth = ((double) screenWidth / 1.5);
                            imageWidth = (int) tempWidth;

                            if(imageWidth > maxCarouselWidth) {
                                imageWidth = cardWidth - context.getResources().getDimensionPixelSize(R.dimen.element_margin);
                            }
                        } else {
                            // single element: card width minus the element margin
                            imageWidth = cardWidth - context.getResources().getDimensionPixelSize(R.dimen.element_margin);
                        }

                        int marginRight = spacing;
                        int marginLeft = spacing;

                        // Each card's outer width is imageWidth plus a left margin of one spacing
                        // and a right margin of three. The snap step is therefore imageWidth + 4 *
                        // spacing, e.g. 533 + 4 * 10 = 573 px.
                        scrollView.setItemData(numberOfElements, imageWidth + marginLeft * 4);
                        for (final FilePayload.Element element : filePayload.getElements()) {
                            CardView cardView = new CardView(context);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                            lp.setMargins(marginLeft, marginTop, marginRight * 3, marginBottom);
                            cardView.setLayoutParams(lp);
                            cardView.setRadius(cornerRadius);
                            cardView.setMaxCardElevation(30);
                            cardView.setCardElevation(9);

                            LinearLayout carouselElementLayout = new LinearLayout(context);
                            carouselElementLayout.setOrientation(LinearLayout.VERTICAL);

                            if(!TextUtils.isEmpty(element.getImageUrl())) {
                                ImageView elementImage = new ImageView(context);
                                elementImage.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, imageHeight));
                                // A flat rectangle in the image's exact size is shown until the
                                // loader replaces it.
                                elementImage.setImageDrawable(createCardBackground(imageWidth, imageHeight));

                                // resize with centerCrop fills the card's image frame;
                                // onlyScaleDown leaves images smaller than that frame at their own
                                // size.
                                ServiceLocator.getImageLoader(context)
                                        .load(element.getImageUrl()).resize(imageWidth, imageHeight).centerCrop().onlyScaleDown().into(elementImage);
                                carouselElementLayout.addView(elementImage);
                            }

                            if(!TextUtils.isEmpty(element.getTitle())) {
                                TextView elementTitle = new TextView(context);
                                elementTitle.setPadding(padding, padding, padding, padding);
                                elementTitle.setText(element.getTitle());
                                elementTitle.setTextSize(16);
                                elementTitle.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
                                carouselElementLayout.addView(elementTitle);
                            }

                            if(!TextUtils.isEmpty(element.getSubtitle())) {
                                TextView elementContent = new TextView(context);
                                elementContent.setPadding(padding, padding, padding, padding);
                                elementContent.setText(element.getSubtitle());
                                elementContent.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
                                carouselElementLayout.addView(elementContent);
                            }

                            // Buttons become a BotActionMenu page wired to a
                            // BotBubbleActionController for the adapter's chat target, and only
                            // the menu's view flipper is added to the card.
                            if(element.getButtons().size() > 0) {
                                final BotActionMenu menu = new BotActionMenu(context, false);
                                final BotBubbleActionController controller = new BotBubbleActionController(context, menu, adapter.getChatTarget());
                                menu.setController(controller);
                                menu.addPage(element.getButtons(), context);

                                LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                LinearLayout buttonContainer = new LinearLayout(context);
                                buttonContainer.setLayoutParams(llParam);
                                buttonContainer.setOrientation(LinearLayout.VERTICAL);

                                buttonContainer.addView(menu.getViewFlipper());
                                carouselElementLayout.addView(buttonContainer);
                            }

                            // A default action makes the whole card tappable, and each tap creates
                            // a new BotActionController. The adapter used here is the bind
                            // parameter, captured as final.
                            if(element.getDefaultAction() != null) {
                                cardView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        BotActionController handler = new BotActionController(context, adapter.getChatTarget());
                                        handler.performAction(element.getDefaultAction());
                                    }
                                });
                            }
                            cardView.addView(carouselElementLayout);
                            carouselLayout.addView(cardView);
                        }
                    }

                    carouselContainer.addView(scrollView);
                    break;
                default:
                    DebugLog.logInfo("ElementMessageViewHolder", "unsupported element layout type");
            }
        } else {
            DebugLog.logWarning("ElementMessageViewHolder", "invalid element layout type");
        }
    }

    /**
     * Builds the placeholder rectangle for a card image slot; setSize gives it an intrinsic size
     * of imageWidth by imageHeight.
     */
    private GradientDrawable createCardBackground(int imageWidth, int imageHeight) {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(Color.parseColor("#ECEFF1"));
        gd.setSize(imageWidth, imageHeight);
        return gd;
    }
}
