// Stand-in for the app's own server (which cannot be had): a small local replacement for tests.
package teamwork.server;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import teamwork.server.HttpApi.ApiException;

/**
 * payment/api/app/... calls. The payment providers behind them are billing services, so this
 * server never takes money: every payment or top-up attempt is declined and recorded as failed.
 * A payment request counts as paid only after a test calls StubServer.markPaymentPaid.
 * A billing customer (the e-mail the app gives) is recorded per user; attaching a card to it is
 * declined, since the card token comes from the card service, which is not here.
 * State comes from data.json "payment": settings, balances per user, requests (by
 * transactionToken), transactions (history) and customers per user.
 */
final class PaymentApi {
    static final int STATUS_FAILED = 300;
    static final int STATUS_IN_PROGRESS = 400;
    static final int STATUS_SUCCESS = 402;
    static final int TYPE_PAYMENT = 1;
    static final int TYPE_TOPUP = 3;
    /** Not one of the codes the payment screens map to their own text, so the message shows. */
    static final int CODE_DECLINED = 250;
    static final int CODE_CUSTOMER_NOT_FOUND = 221;
    static final int CODE_SOURCE_NOT_FOUND = 224;
    static final int CODE_TRANSACTION_NOT_FOUND = 241;

    private final DataStore store;
    private final HttpApi http;
    private final Map<String, Object> payment;
    private int nextTransactionId;

    PaymentApi(DataStore store, HttpApi http) {
        this.store = store;
        this.http = http;
        Map<String, Object> p = Json.asMap(store.module("payment"));
        this.payment = p == null ? new LinkedHashMap<>() : p;
        int max = 0;
        for (Object o : Json.childList(payment, "transactions")) {
            max = Math.max(max, Json.asInt(Json.asMap(o).get("transactionId"), 0));
        }
        this.nextTransactionId = max + 1;
    }

    void register() {
        http.route("payment/api/app/transaction/payment/setting", r -> settings(http.authenticate(r, false)));
        http.route("payment/api/app/balance", r -> {
            DataStore.Session s = http.authenticate(r, false);
            return Json.obj("balance", balance(s.tbId), "unit", currency());
        });
        http.route("payment/api/app/transaction/history/list", this::history);
        http.route("payment/api/app/transaction/history", this::transaction);
        http.route("payment/api/app/transaction/source", this::source);
        http.route("payment/api/app/transaction/payment/balance", this::payFromBalance);
        for (String gateway : new String[] {"tapngo", "alipay", "stripe"}) {
            http.route("payment/api/app/balance/topup/" + gateway, r -> topUp(r, gateway));
            http.route("payment/api/app/balance/topup/" + gateway + "/callback", r -> topUp(r, gateway));
        }
        http.route("payment/api/app/stripe/source/list", r -> {
            http.authenticate(r, false);
            return new ArrayList<>();
        });
        http.route("payment/api/app/stripe/source/checkDuplicate", r -> {
            http.authenticate(r, false);
            return Json.obj("duplicate", false);
        });
        http.route("payment/api/app/stripe/customer/get", r -> customer(http.authenticate(r, false)));
        http.route("payment/api/app/stripe/customer/create", this::createCustomer);
        for (String call : new String[] {"customer/update", "customer/delete", "source/delete", "source/status"}) {
            http.route("payment/api/app/stripe/" + call, r -> {
                http.authenticate(r, false);
                throw new ApiException(CODE_CUSTOMER_NOT_FOUND, "No billing customer on this server");
            });
        }
        http.route("payment/api/app/stripe/source/attach", r -> {
            http.authenticate(r, false);
            throw new ApiException(CODE_DECLINED, "Declined: the billing service is not available here");
        });
    }

    private synchronized String currency() {
        Map<String, Object> settings = Json.asMap(payment.get("settings"));
        return settings == null ? "HKD" : Json.str(settings.get("currency"), "HKD");
    }

    private synchronized double balance(int tbId) {
        return Json.asDouble(Json.child(payment, "balances").get(Integer.toString(tbId)), 0.0);
    }

    /** The user's billing customer ({"id","email","default_source"}), or {} (no "id") when the user has none. */
    private synchronized Object customer(DataStore.Session s) {
        Map<String, Object> c = Json.asMap(Json.child(payment, "customers").get(Integer.toString(s.tbId)));
        return c == null ? Json.obj() : Json.copy(c);
    }

    /** email: recorded as the user's billing customer, which is answered; it has no card source. */
    private Object createCustomer(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, false);
        String email = HttpApi.required(r, "email");
        synchronized (this) {
            Map<String, Object> c = Json.obj("id", "cus-" + s.tbId, "email", email, "default_source", "");
            Json.child(payment, "customers").put(Integer.toString(s.tbId), c);
            return Json.copy(c);
        }
    }

    private synchronized Object settings(DataStore.Session s) {
        Map<String, Object> settings = Json.copyMap(Json.asMap(payment.get("settings")));
        if (settings == null) {
            settings = new LinkedHashMap<>();
        }
        settings.put("balance", Json.obj(currency(), balance(s.tbId)));
        return settings;
    }

    private synchronized Map<String, Object> request(String token) {
        for (Object o : Json.childList(payment, "requests")) {
            Map<String, Object> q = Json.asMap(o);
            if (q != null && token.equals(q.get("transactionToken"))) {
                return q;
            }
        }
        return null;
    }

    private synchronized Map<String, Object> record(int tbId, int type, int status, Map<String, Object> from,
                                                    Object amount, String failure) {
        Map<String, Object> t = Json.obj(
                "transactionId", nextTransactionId++,
                "referenceNumber", from == null ? "" : Json.str(from.get("referenceNumber"), ""),
                "transactionType", type,
                "tbId", tbId,
                "eventCode", from == null ? "" : Json.str(from.get("eventCode"), ""),
                "reference", from == null ? Json.obj() : Json.copy(from.get("reference")),
                "paymentStatus", status,
                "paymentDatetime", System.currentTimeMillis(),
                "failureMessage", failure == null ? "" : failure,
                "amount", Json.copy(amount),
                "item", from == null ? new ArrayList<>() : Json.copy(from.get("item")),
                "refundTransaction", new ArrayList<>());
        Json.childList(payment, "transactions").add(t);
        return t;
    }

    /** transactionSource: the request's token; answers it with its state (unpaid unless marked). */
    private Object source(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, false);
        String token = HttpApi.required(r, "transactionSource");
        synchronized (this) {
            Map<String, Object> q = request(token);
            if (q == null || Json.asInt(q.get("tbId"), -1) != s.tbId) {
                throw new ApiException(CODE_SOURCE_NOT_FOUND, "No such payment");
            }
            Map<String, Object> out = Json.copyMap(q);
            boolean paid = Json.asBool(q.get("paid"), false);
            out.put("paymentStatus", paid ? STATUS_SUCCESS : STATUS_IN_PROGRESS);
            out.put("status", paid ? "paid" : "unpaid");
            return out;
        }
    }

    /** Paying a request from the balance: declined unless a test marked the request paid. */
    private Object payFromBalance(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, false);
        String token = HttpApi.required(r, "transactionToken");
        synchronized (this) {
            Map<String, Object> q = request(token);
            if (q == null || Json.asInt(q.get("tbId"), -1) != s.tbId) {
                throw new ApiException(CODE_SOURCE_NOT_FOUND, "No such payment");
            }
            if (Json.asBool(q.get("paid"), false)) {
                Map<String, Object> t = transactionById(Json.asInt(q.get("transactionId"), -1));
                return t == null ? Json.obj() : Json.copy(t);
            }
            record(s.tbId, TYPE_PAYMENT, STATUS_FAILED, q, q.get("amount"), "Declined by the billing service");
        }
        throw new ApiException(CODE_DECLINED, "Payment declined");
    }

    private Object topUp(HttpRequest r, String gateway) throws ApiException {
        DataStore.Session s = http.authenticate(r, false);
        Map<String, Object> amount = Json.obj("currency", currency(), "value", Json.asDouble(r.param("amount"), 0.0),
                "gateway", gateway);
        record(s.tbId, TYPE_TOPUP, STATUS_FAILED, null, amount, "Declined by the billing service");
        throw new ApiException(CODE_DECLINED, "Top-up declined");
    }

    private synchronized Map<String, Object> transactionById(int id) {
        for (Object o : Json.childList(payment, "transactions")) {
            Map<String, Object> t = Json.asMap(o);
            if (t != null && Json.asInt(t.get("transactionId"), -2) == id) {
                return t;
            }
        }
        return null;
    }

    private Object transaction(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, false);
        int id = HttpApi.requiredInt(r, "transactionId");
        synchronized (this) {
            Map<String, Object> t = transactionById(id);
            if (t == null || Json.asInt(t.get("tbId"), -1) != s.tbId) {
                throw new ApiException(CODE_TRANSACTION_NOT_FOUND, "No such transaction");
            }
            return Json.copy(t);
        }
    }

    /** startDate/endDate (epoch ms, yyyy-MM-dd or Date.toString text; unreadable means open), size, offset. */
    private Object history(HttpRequest r) throws ApiException {
        DataStore.Session s = http.authenticate(r, false);
        Long start = parseDate(r.param("startDate"), false);
        Long end = parseDate(r.param("endDate"), true);
        int size = Json.asInt(r.param("size"), 20);
        int offset = Json.asInt(r.param("offset"), 0);
        List<Map<String, Object>> mine = new ArrayList<>();
        synchronized (this) {
            for (Object o : Json.childList(payment, "transactions")) {
                Map<String, Object> t = Json.asMap(o);
                long when = Json.asLong(t.get("paymentDatetime"), 0);
                if (Json.asInt(t.get("tbId"), -1) == s.tbId && (start == null || when >= start) && (end == null || when <= end)) {
                    mine.add(Json.copyMap(t));
                }
            }
        }
        mine.sort((a, b) -> Long.compare(Json.asLong(b.get("paymentDatetime"), 0), Json.asLong(a.get("paymentDatetime"), 0)));
        List<Object> page = new ArrayList<>();
        for (int i = Math.max(offset, 0); i < mine.size() && page.size() < size; i++) {
            page.add(mine.get(i));
        }
        return page;
    }

    static Long parseDate(String text, boolean endOfDay) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String t = text.trim();
        if (t.chars().allMatch(Character::isDigit)) {
            return Long.parseLong(t);
        }
        try {
            LocalDate d = LocalDate.parse(t.length() >= 10 ? t.substring(0, 10) : t);
            ZonedDateTime z = endOfDay ? d.plusDays(1).atStartOfDay(ZoneId.systemDefault()).minusNanos(1)
                    : d.atStartOfDay(ZoneId.systemDefault());
            return z.toInstant().toEpochMilli();
        } catch (RuntimeException ignored) {
            // not an ISO date
        }
        try {
            return ZonedDateTime.parse(t, DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US))
                    .toInstant().toEpochMilli();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Test hook: marks a payment request paid, with a successful payment in the history. */
    synchronized boolean markPaid(String transactionToken) {
        Map<String, Object> q = request(transactionToken);
        if (q == null) {
            return false;
        }
        if (!Json.asBool(q.get("paid"), false)) {
            Map<String, Object> t = record(Json.asInt(q.get("tbId"), -1), TYPE_PAYMENT, STATUS_SUCCESS, q, q.get("amount"), null);
            q.put("paid", true);
            q.put("transactionId", t.get("transactionId"));
        }
        return true;
    }

    synchronized List<Map<String, Object>> transactions() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : Json.childList(payment, "transactions")) {
            out.add(Json.copyMap(Json.asMap(o)));
        }
        return out;
    }
}
