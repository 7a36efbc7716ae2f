/*
 * Shows one saved payment card and lets the user either make it the default payment source or
 * delete it, then returns the outcome to the caller as an activity result. onCreate reads the
 * current session and the serialized card from the launching intent, then builds the screen.
 * setupUI fills in the number, expiry and brand icon and wires up the two buttons. Each button
 * action posts to a payment endpoint on an IO thread and handles the reply on the main thread,
 * showing progress until it ends. A successful default update returns the parsed customer under
 * EXTRA_PAYMENT_CUSTOMER, a successful delete returns the card id under the EXTRA_DELETE_CARD key,
 * and both finish the activity.
 */
package com.allara.teamwork.ui.module.payment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.allara.teamwork.R;
import unnamed.ApiError;
import unnamed.ApiUrls;
import com.stripe.android.model.Card;
import unnamed.CardIconMap;
import unnamed.ApiHelper;
import unnamed.BaseAPIResponse;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import unnamed.PaymentCustomer;
import io.reactivex.rxkotlin.DisposableKt;
import unnamed.ConnectionProfile;
import unnamed.SessionStore;
import unnamed.TBPaymentUtils;
import unnamed.ContextDialogsKt;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CardEditActivity extends PaymentBaseActivity {
    /**
     * Intent key whose string value onCreate parses into the card shown here.
     */
    @NonNull
    public static final String EXTRA_CARD = "EXTRA_CARD";
    /**
     * Result key for the PaymentCustomer returned after the default card is changed.
     */
    @NonNull
    public static final String EXTRA_PAYMENT_CUSTOMER = "EXTRA_PAYMENT_CUSTOMER";
    /**
     * Result key, whose value is the string EXTRA_DELETE_CARD, under which the deleted card's id
     * is returned.
     */
    @NonNull
    public static final String EXTRA_DELETE_CARD_ID = "EXTRA_DELETE_CARD";
    /**
     * Single instance of the member-less Companion class.
     */
    public static final Companion Companion = new Companion();

    /**
     * Session whose app key and token go into every request; it is set in onCreate before the
     * layout exists, so no button can fire without it.
     */
    private ConnectionProfile sessionInfo;
    /**
     * Card being edited, parsed from EXTRA_CARD; both buttons act on this field.
     */
    private Card card;

    @Override
    @NonNull
    public String getActivityTitle() {
        // The title string is loaded on the first call through ActivityTitleProvider and reused
        // after that.
        return (String) this.activityTitleLazy.getValue();
    }

    /* activityTitleLazy */
    @NonNull
    private final Lazy activityTitleLazy = LazyKt.lazy((Function0) new ActivityTitleProvider());


    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);

        /* sessionInfo */
        Context context = (Context) this;
        ConnectionProfile sessionInfo = SessionStore.getCurrentSessionInfo(context.getApplicationContext());

        // Without a session nothing is inflated and the screen stays blank, since every request
        // needs its credentials.
        if (sessionInfo != null) {
            this.sessionInfo = sessionInfo;

            String cardSerialized = this.getIntent().getStringExtra("EXTRA_CARD");

            // Parsing runs only for a non-empty string.
            if (cardSerialized.length() > 0) {
                Card parsedCard = Card.fromString(cardSerialized);
                // Leave the screen empty when the serialized card can't be parsed
                if (parsedCard == null) {
                    return;
                }
                this.card = parsedCard;
            }

            // The layout and toolbar are set up only after the card is in place, because setupUI
            // reads card fields straight away.
            setContentView(R.layout.activity_card_edit);
            this.setupToolbar();
            this.setupUI();
        }
    }

    private final void setupUI() {
        TextView cardNumberView = (TextView) findCachedViewById(R.id.cardNumberView);
        // Brand, two spaces, then the last-four text from TBPaymentUtils; brand Visa becomes "Visa
        // " followed by whatever getLast4String makes of the last four digits.
        cardNumberView.setText((CharSequence) (new StringBuilder()).append(card.getBrand()).append("  ").append(TBPaymentUtils.getLast4String(card.getLast4())).toString());

        TextView cardExpiryDateView = (TextView) findCachedViewById(R.id.cardExpiryDateView);
        // The month is not zero-padded: expMonth 3 and expYear 2027 display as 3/2027.
        cardExpiryDateView.setText((CharSequence) (new StringBuilder()).append(String.valueOf(card.getExpMonth())).append("/").append(card.getExpYear()).toString());

        ImageView cardBrandView = (ImageView) findCachedViewById(R.id.cardBrandView);
        // Brands missing from BRAND_ICONS get a null drawable, which leaves the image view empty.
        Integer iconId = CardIconMap.BRAND_ICONS.get(card.getBrand());
        Drawable drawable;
        if (iconId != null) {
            int icon = iconId;
            drawable = ContextCompat.getDrawable((Context) this, icon);
        } else {
            drawable = null;
        }

        cardBrandView.setImageDrawable(drawable);

        /* default button */
        FrameLayout defaultButtonView = (FrameLayout) findCachedViewById(R.id.defaultButton);
        defaultButtonView.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Asks the server to make this card the customer's default source.
                updateCustomer(card);
            }
        }));

        /* delete button */
        FrameLayout deleteButtonView = (FrameLayout) findCachedViewById(R.id.deleteButton);
        deleteButtonView.setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                CardEditActivity receiver = CardEditActivity.this;
                String message = CardEditActivity.this.getString(R.string.card_delete_confirm);
                // Deletion does not start here; the confirm message is shown with DeleteCardAction
                // as its callback, so deleteCard runs only if showSnackbar invokes that callback.
                receiver.showSnackbar(message, (Function0) (new DeleteCardAction()));
            }
        }));

    }

    /**
     * Sends the card id as the new default source and, on success, hands the returned customer
     * back to the caller; progress is shown until either consumer hides it.
     */
    private final void updateCustomer(Card card) {
        this.showProgressMessage(this.getString(R.string.card_default_updating));
        Disposable disposable = Observable.create((ObservableOnSubscribe) (new ObservableOnSubscribe() {
            @Override
            public final void subscribe(@NonNull ObservableEmitter subscriber) throws Exception {
                try {
                    // clientType is always the string 1; defaultSourceId carries the id of the
                    // card the server should make default.
                    HashMap params = MapsKt.hashMapOf(
                            new Pair("appKey", sessionInfo.getAppKey()),
                            new Pair("clientType", "1"),
                            new Pair("appToken", sessionInfo.getTokenValue()),
                            new Pair("defaultSourceId", card.getId())
                    );
                    // This is a blocking POST, but it runs on the IO scheduler set by subscribeOn
                    // below, off the UI thread.
                    BaseAPIResponse response = ApiHelper.post(ApiUrls.buildUrl("payment/api/app/stripe/customer/update"), (Map) params);
                    JSONObject customerJson = null;
                    if (response != null && response.isSuccess()) {
                        JSONObject apiResponse = response.getData();
                        // The customer sits under a nested data object; a missing body or key
                        // gives null, which is passed to PaymentCustomer.parse as it is.
                        customerJson = apiResponse != null ? apiResponse.optJSONObject("data") : null;
                        PaymentCustomer paymentCustomer = PaymentCustomer.parse(customerJson);
                        if (paymentCustomer != null) {
                            subscriber.onNext(paymentCustomer);
                            subscriber.onComplete();
                            return;
                        } else {
                            // A successful reply that yields no customer is still reported as a
                            // PaymentAPIError, one carrying no ApiError.
                            throw new PaymentAPIError((ApiError) null);
                        }
                    } else {
                        // A null response and a failed one both become PaymentAPIError, which
                        // carries the server error only when a response exists.
                        throw new PaymentAPIError(response != null ? response.getError() : null);
                    }
                } catch (Exception e) {
                    // Every failure, including exceptions from the POST, reaches the error
                    // consumer instead of escaping subscribe.
                    subscriber.onError((Throwable) e);
                }
            }
        })).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer) (new Consumer<PaymentCustomer>() {
            @Override
            public final void accept(@NonNull PaymentCustomer paymentCustomer) {
                hideProgress();
                String message = CardEditActivity.this.getString(R.string.card_default_updated);
                ContextDialogsKt.shortToast(CardEditActivity.this, message);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("EXTRA_PAYMENT_CUSTOMER", (Parcelable) paymentCustomer);
                // -1 is Activity.RESULT_OK; the caller receives the updated customer and this
                // screen closes.
                setResult(-1, returnIntent);
                finish();
            }
        }), (Consumer) (new Consumer<Throwable>() {
            @Override
            public final void accept(@NonNull Throwable error) {
                hideProgress();
                String message = CardEditActivity.this.getString(R.string.payment_request_failed);
                // Both request paths use the same fallback message when reporting a failure.
                showError(error, message);
            }
        }));
        // Added to the container from getRxDisposables so that it is disposed together with the
        // other subscriptions held there.
        DisposableKt.addTo(disposable, this.getRxDisposables());
    }

    /**
     * Removes the card's payment source on the server using the same session credentials; the
     * success consumer ignores the response body and returns only the card id.
     */
    private final void deleteCard(Card card) {
        this.showProgressMessage(this.getString(R.string.card_deleting));
        Disposable disposable = Observable.create((ObservableOnSubscribe) (new ObservableOnSubscribe() {
            @Override
            public final void subscribe(@NonNull ObservableEmitter subscriber) throws Exception {
                try {
                    HashMap params = MapsKt.hashMapOf(
                            new Pair("appKey", sessionInfo.getAppKey()),
                            new Pair("clientType", "1"),
                            new Pair("appToken", sessionInfo.getTokenValue()),
                            new Pair("sourceId", card.getId())
                    );
                    // sourceId in the params above names the card to remove.
                    BaseAPIResponse response = ApiHelper.post(ApiUrls.buildUrl("payment/api/app/stripe/source/delete"), (Map) params);
                    // Anything other than a non-null successful response is turned into a
                    // PaymentAPIError.
                    if (response != null && response.isSuccess()) {
                        subscriber.onNext(response);
                        subscriber.onComplete();
                        return;
                    } else {
                        throw new PaymentAPIError(response != null ? response.getError() : null);
                    }
                } catch (Exception e) {
                    subscriber.onError((Throwable) e);
                }
            }
        })).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Consumer) (new Consumer<BaseAPIResponse>() {
            @Override
            public final void accept(@NonNull BaseAPIResponse it) {
                hideProgress();
                String message = CardEditActivity.this.getString(R.string.card_deleted);
                ContextDialogsKt.shortToast(CardEditActivity.this, message);
                Intent returnIntent = new Intent();
                // Returns the deleted card's id rather than a customer, under the
                // EXTRA_DELETE_CARD key.
                returnIntent.putExtra("EXTRA_DELETE_CARD", card.getId());
                setResult(-1, returnIntent);
                finish();
            }
        }), (Consumer) (new Consumer<Throwable>() {
            @Override
            public final void accept(@NonNull Throwable error) {
                hideProgress();
                String message = CardEditActivity.this.getString(R.string.payment_request_failed);
                showError(error, message);
            }
        }));
        DisposableKt.addTo(disposable, this.getRxDisposables());
    }


    /**
     * Maps view ids to views found by findCachedViewById; it is created on first lookup and
     * emptied by clearViewCache.
     */
    private HashMap viewCache6;

    @Override
    public void clearViewCache() {
        HashMap view = this.viewCache6;
        if (view != null) {
            view.clear();
        }
    }

    @Override
    public View findCachedViewById(int id) {
        if (this.viewCache6 == null) {
            this.viewCache6 = new HashMap();
        }

        View view = (View) this.viewCache6.get(id);
        // A null result is stored too, but a cached null reads back the same as a miss, so
        // findViewById runs again on the next call for that id.
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache6.put(id, view);
        }

        return view;
    }

    /**
     * Loads the title from resources when the lazy value is first read.
     */
    private final class ActivityTitleProvider implements Function0 {
        @Override
        public Object invoke() {
            return CardEditActivity.this.getString(R.string.card_edit_title);
        }
    }

    /**
     * Snackbar callback that deletes whichever card the field holds when it runs; it returns Unit
     * as Function0 requires.
     */
    private final class DeleteCardAction implements Function0 {
        @Override
        public Object invoke() {
            deleteCard(card);
            return Unit.INSTANCE;
        }
    }

    /**
     * Holds no members; its constructor is private, and the only instance is the Companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }

}
