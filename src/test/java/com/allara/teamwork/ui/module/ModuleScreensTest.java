package com.allara.teamwork.ui.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.module.blast2.HABWebViewActivity;
import com.allara.teamwork.ui.module.payment.AddCardActivity;
import com.allara.teamwork.ui.module.payment.PaymentBaseActivity;
import com.allara.teamwork.ui.module.payment.PaymentDetailActivity;
import com.allara.teamwork.ui.module.workflow.WorkflowListActivity;
import com.stripe.android.view.CardMultilineWidget;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import teamwork.server.StubServer;
import teamwork.start.AppHost;
import teamwork.start.AppTest;
import unnamed.ApiUrls;
import unnamed.PaymentCustomer;
import unnamed.PermissionKind;
import unnamed.WebBridge;

/** Module and web screens as the app opens them, signed in as alice against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ModuleScreensTest extends AppTest {

    /** Launches the app and signs in as alice; returns the main screen. */
    private Activity signIn() throws InterruptedException {
        signIn("alice", "alice-pass");
        Activity main = host.waitUntil(() -> host.top() instanceof MainActivity, 30000);
        assertTrue(AppHost.describe(main), main instanceof MainActivity);
        return main;
    }

    /** Waits until the top screen shows the text, then taps it (or its nearest clickable parent). */
    private Activity tap(String text) throws InterruptedException {
        Activity screen = host.waitUntil(() -> findText(host.top().getWindow().getDecorView(), text) != null, 20000);
        View target = findText(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " not on " + AppHost.describe(screen), target);
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        return host.settle();
    }

    private static WebView webView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    /** Plays the WebView's part for the page it was asked to load: fetches it from the server, then reports it loaded. */
    private String loadPage(WebView web) throws Exception {
        ShadowWebView shadow = shadowOf(web);
        HttpsURLConnection http = (HttpsURLConnection) new URL(shadow.getLastLoadedUrl()).openConnection();
        http.setSSLSocketFactory(server.clientSslContext().getSocketFactory());
        Map<String, String> headers = shadow.getLastAdditionalHttpHeaders();
        if (headers != null) {
            headers.forEach(http::setRequestProperty);
        }
        String html = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        return html;
    }

    /** Does what the page's script does before the marker: its last _TW.callFunction('name', {...}) reaches the bridge. */
    private Activity pageCalls(WebView web, String html, String marker) {
        int at = html.lastIndexOf("_TW.callFunction('", html.indexOf(marker));
        String name = html.substring(at + 18, html.indexOf('\'', at + 18));
        int start = html.indexOf('{', at);
        int end = start;
        for (int depth = 0; end == start || depth > 0; end++) {
            depth += html.charAt(end) == '{' ? 1 : html.charAt(end) == '}' ? -1 : 0;
        }
        ((WebBridge) shadowOf(web).getJavascriptInterface("AndroidNativeApp")).callFunction(name, html.substring(start, end));
        return host.settle();
    }

    @Test
    public void workflowRowOpensTheWorkflowList() throws Exception {
        Activity main = signIn();
        Activity workflows = tap(main.getString(R.string.recent_workflow_count, 1));
        assertTrue(AppHost.describe(workflows), workflows instanceof WorkflowListActivity);
        host.waitUntil(() -> findText(workflows.getWindow().getDecorView(), "Leave application") != null, 20000);
        assertNotNull(AppHost.describe(workflows), findText(workflows.getWindow().getDecorView(), "Leave application"));
    }

    @Test
    public void homeTabShowsTheServersHomePageWithTheBridgeScript() throws Exception {
        Activity main = signIn();
        tap(main.getString(R.string.main_tab_home));
        WebView web = webView(main.getWindow().getDecorView());
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(ApiUrls.getHybridHomeUrl()));
        String html = loadPage(web);
        assertTrue(html, html.contains("School trip form"));

        // once the page is loaded the bridge script goes in, as the app ships it
        String script;
        try (InputStream in = main.getAssets().open("tw-hybrid-app-bridge-android-min.js")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(shadowOf(web).getLastLoadedUrl(), script.contains("WebContext") && shadowOf(web).getLastLoadedUrl().contains(script));

        // the page's link opens the leave application in the app's web screen
        Activity page = pageCalls(web, html, ">Leave application<");
        assertTrue(AppHost.describe(page), page instanceof HABWebViewActivity);
        assertTrue(loadPage(webView(page.getWindow().getDecorView())).contains("<h1>Leave application</h1>"));
    }

    /** Signs in, opens the payable form from the Home tab and taps Pay now; returns the payment detail with its item. */
    private Activity openPaymentDetail() throws Exception {
        Activity main = signIn();
        tap(main.getString(R.string.main_tab_home));
        WebView home = webView(main.getWindow().getDecorView());
        Activity form = pageCalls(home, loadPage(home), ">School trip form<");
        WebView web = webView(form.getWindow().getDecorView());
        pageCalls(web, loadPage(web), "</script>");

        Activity detail = tap(form.getString(R.string.button_pay_now).toUpperCase());
        assertTrue(AppHost.describe(detail), detail instanceof PaymentDetailActivity);
        host.waitUntil(() -> findText(detail.getWindow().getDecorView(), "Trip fee") != null, 20000);
        return detail;
    }

    @Test
    public void payableFormsPayNowOpensTheCheckoutWhichTheServerDeclines() throws Exception {
        Activity detail = openPaymentDetail();
        tap(detail.getString(R.string.transaction_checkout_word));
        View sheet = AppHost.dialogs(detail).get(0).getWindow().getDecorView();
        findText(sheet, detail.getString(R.string.checkout_pay_button)).performClick();
        host.waitUntil(() -> AppHost.describe(detail).contains("Payment declined"), 20000);
        assertTrue(AppHost.describe(detail), AppHost.describe(detail).contains("Payment declined"));
        assertEquals(PaymentDetailActivity.class, host.top().getClass());
    }

    @Test
    public void addCardTakesATypedCardAndSaysWhenNoCardGatewayIsSetUp() throws Exception {
        PaymentBaseActivity detail = (PaymentBaseActivity) openPaymentDetail();
        detail.goAddCard(new PaymentCustomer("cus-alice", "alice@example.com", ""), 1);
        Activity addCard = host.settle();
        assertTrue(AppHost.describe(addCard), addCard instanceof AddCardActivity);
        CardMultilineWidget widget = addCard.findViewById(R.id.cardInputWidget);
        widget.setCardNumber("4242424242424242");
        ((EditText) widget.findViewById(com.stripe.android.R.id.et_add_source_expiry_ml)).setText("12/30");
        ((EditText) widget.findViewById(com.stripe.android.R.id.et_add_source_cvc_ml)).setText("123");
        ((EditText) widget.findViewById(com.stripe.android.R.id.et_add_source_postal_ml)).setText("12345");
        assertTrue(widget.getCard().validateCard());

        // the stand-in server's payment settings give the card gateway no key, so no token is made
        addCard.findViewById(R.id.saveButton).performClick();
        String declined = addCard.getString(R.string.Error_Setup_Credit_Card);
        host.waitUntil(() -> AppHost.describe(addCard).contains(declined), 20000);
        assertTrue(AppHost.describe(addCard), AppHost.describe(addCard).contains(declined));
        assertEquals(AddCardActivity.class, host.top().getClass());
    }
}
