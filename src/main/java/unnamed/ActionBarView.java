/*
 * Wraps an action bar panel holding a title and four image buttons, and forwards each button's
 * clicks to one replaceable ActionBarListener. The constructor binds the views at once, so every
 * other method expects the root view to contain all six ids. setMode chooses which buttons show.
 * In mode 1 the fourth button's visibility is decided by asking the host's chat fragment through
 * updateFourthButton, while modes 2 and 3 hide that button outright.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

public class ActionBarView {

    /**
     * The click handlers read the listener field at click time, so this may be called before or
     * after bindViews. Passing null silences all four buttons.
     */
    public void setListener(ActionBarListener listener) {
        this.listener = listener;
    }

    public interface ActionBarListener {
        void onFirstClick();
        void onSecondClick();
        void onThirdClick();
        void onFourthClick();
    }

    /**
     * Used only by updateFourthButton to reach the chat fragment.
     */
    private ChatInputPanelController chatHost;

    /**
     * Stays null until setListener is called, and each handler checks it, so clicks before then do
     * nothing.
     */
    private ActionBarListener listener;

    private View container;
    private TextView titleText;
    private ImageButton firstButton;
    private ImageButton secondButton;
    private ImageButton thirdButton;
    private ImageButton fourthButton;

    public ActionBarView(View rootView, ChatInputPanelController chatHost) {
        this.chatHost = chatHost;

        bindViews(rootView);
    }

    /**
     * Each findViewById result is dereferenced right away by setOnClickListener, so an id missing
     * from rootView's tree throws NullPointerException. Calling this again points every field at
     * the new views.
     */
    public void bindViews(View rootView) {
        container = rootView.findViewById(R.id.pnlActionBar);
        titleText = rootView.findViewById(R.id.tvAlbumTitle);

        firstButton = rootView.findViewById(R.id.btnFirst);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFirstClick();
                }
            }
        });

        secondButton = rootView.findViewById(R.id.btnSecond);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSecondClick();
                }
            }
        });

        thirdButton = rootView.findViewById(R.id.btnThird);
        thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onThirdClick();
                }
            }
        });

        fourthButton = rootView.findViewById(R.id.btnFourth);
        fourthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onFourthClick();
                }
            }
        });
    }

    public void show() {
        container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        container.setVisibility(View.GONE);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setTitleColor(int color) {
        titleText.setTextColor(color);
    }

    public void setTitleVisible(boolean visible) {
        if (visible) {
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
    }

    /**
     * Modes 1, 2 and 3 each hide exactly one of the first three buttons: mode 1 the first, mode 2
     * the second, mode 3 the third. For example, setMode(2) shows first and third and hides second
     * and fourth. Any other value matches no case and leaves all visibilities as they were.
     */
    public void setMode(int mode) {
        switch (mode) {
            case 1:
                firstButton.setVisibility(View.GONE);
                secondButton.setVisibility(View.VISIBLE);
                thirdButton.setVisibility(View.VISIBLE);
                updateFourthButton();
                break;
            case 2:
                firstButton.setVisibility(View.VISIBLE);
                secondButton.setVisibility(View.GONE);
                thirdButton.setVisibility(View.VISIBLE);
                fourthButton.setVisibility(View.GONE);
                break;
            case 3:
                firstButton.setVisibility(View.VISIBLE);
                secondButton.setVisibility(View.VISIBLE);
                thirdButton.setVisibility(View.GONE);
                fourthButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Only indices 1 to 3 pick a button; any other index, 4 included, leaves view null and changes
     * nothing. Disabling dims the button to half alpha and stops it taking clicks.
     */
    public void setButtonEnabled(int buttonIndex, boolean isEnabled) {
        View view = null;
        switch (buttonIndex) {
            case 1:
                view = firstButton;
                break;
            case 2:
                view = secondButton;
                break;
            case 3:
                view = thirdButton;
                break;
            default:
                break;
        }
        if (view != null) {
            if (isEnabled) {
                ViewCompat.setAlpha(view, 1.0f);
                view.setEnabled(true);
            } else {
                ViewCompat.setAlpha(view, 0.5f);
                view.setEnabled(false);
            }
        }
    }

    /**
     * Queries the chat fragment on every call, so the result follows that fragment's current
     * state. setMode(1) calls it, and it can be called alone to refresh later.
     */
    public void updateFourthButton()
    {
        if(chatHost.getChatFragment().canShowFourthButton()) {
            fourthButton.setVisibility(View.VISIBLE);
        } else {
            fourthButton.setVisibility(View.GONE);
        }
    }
}
