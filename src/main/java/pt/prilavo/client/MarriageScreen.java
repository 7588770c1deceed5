/*
 * Client screen that shows marriage state received as JSON and turns it into a paged list of
 * labelled rows for the selected tab. Each rebuild first copies edit-box text into `form`, then
 * `init` calls `rows()` to rebuild the list from `data` and creates widgets for only the visible
 * page. Buttons call `send`, which tags the request with the current revision and a fresh request
 * id and disables every button. The buttons come back when `accept` receives a reply carrying that
 * id, or when `tick` gives up after five seconds. In document mode it shows a read-only
 * certificate with no tabs, no refresh and no close message to the server.
 */
package pt.prilavo.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import pt.prilavo.network.MarriageNetwork;

public final class MarriageScreen extends Screen {
    /**
     * One list entry. A non-null field makes it an edit box bound to that form key, and a non-null
     * action makes it a button captioned with value. Otherwise value is drawn as plain text, and
     * enabled only matters for buttons.
     */
    private record Row(String label, String value, String field, Runnable action, boolean enabled) {}

    private JsonObject data;
    /**
     * Chooses the certificate layout, which reads top-level keys of data instead of the union
     * object.
     */
    final boolean document;
    private String tab = "home";
    /**
     * Holds edit-box text by key across rebuilds, because the EditBox widgets are thrown away and
     * recreated on every init.
     */
    private final Map<String, String> form = new HashMap<>();
    /**
     * Only the edit boxes on the current page, keyed by form key; init clears it after capture has
     * saved their text.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    private List<Row> rows = new ArrayList<>();
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Index of the first row shown; visible is how many rows fit on one page.
     */
    private int offset;
    private int visible;
    /**
     * Counts ticks for the periodic refresh, but only outside document mode.
     */
    private int ticks;
    private String lastAction = "";
    private boolean waiting;
    /**
     * Static, so ids keep rising across screen instances in one client run. It is pre-incremented
     * in send, so the first id is 1 and a reply lacking "reply" (read as 0) never matches a live
     * request.
     */
    private static long nextRequest;
    private long waitingAt;
    private long waitingRequest;
    /**
     * A pending destructive action; while set, rows() shows only the confirm and back rows on
     * every tab.
     */
    private Runnable confirmation;

    public MarriageScreen(JsonObject data, boolean document) {
        super(MarriageTheme.tr(document ? "certificate" : "title"));
        this.data = data;
        this.document = document;
    }

    public JsonObject data() { return data; }

    /**
     * Captures typed text before the data swap so it survives the rebuild. Waiting is cleared only
     * when the reply echoes the id of the latest request, so a late answer to an older request
     * keeps the buttons disabled.
     */
    public void accept(JsonObject next) {
        capture();
        data = next;
        if (number(next, "reply") == waitingRequest) waiting = false;
        rebuildWidgets();
    }

    /**
     * These readers return "", 0 or false when the object is null or the key is missing or JSON
     * null. That lets callers pass a null union safely.
     */
    public static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    public static long number(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L;
    }

    public static boolean bool(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean();
    }

    /**
     * Returns a new empty array when the key is absent or not an array, so loops over it simply do
     * nothing.
     */
    private static JsonArray array(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private JsonObject union() {
        return data.has("union") && !data.get("union").isJsonNull() ? data.getAsJsonObject("union") : null;
    }

    private boolean self(String id) { return str(data, "me").equals(id); }

    /**
     * True when the viewing player ("me") is side a or side b of the union.
     */
    private boolean party() {
        var u = union();
        return u != null && (self(str(u, "a")) || self(str(u, "b")));
    }

    /**
     * The named priest only gains priest powers after priestAccepted is true.
     */
    private boolean priest() {
        return union() != null && self(str(union(), "priest")) && bool(union(), "priestAccepted");
    }

    /**
     * Membership test on an array of id strings; every element is read with getAsString.
     */
    private boolean contains(JsonObject o, String key, String value) {
        return array(o, key).asList().stream().anyMatch(e -> e.getAsString().equals(value));
    }

    /**
     * Lookup order: union roles, then the players list, then a fallback. A blank id shows the
     * translated "none", and an unknown id is cut to its first 12 characters, so
     * "abcdef0123456789" shows as "abcdef012345".
     */
    private String name(String id) {
        var u = union();
        if (u != null && !id.isBlank()) {
            if (str(u, "a").equals(id)) return str(u, "nameA");
            if (str(u, "b").equals(id)) return str(u, "nameB");
            if (str(u, "priest").equals(id)) return str(u, "priestName");
        }
        for (var p : array(data, "players")) if (str(p.getAsJsonObject(), "id").equals(id)) return str(p.getAsJsonObject(), "name");
        return id.isBlank() ? MarriageTheme.tr("none").getString() : id.substring(0, Math.min(12, id.length()));
    }

    /**
     * Must run before fields is cleared or a new page is built, or text typed since the last
     * rebuild is lost.
     */
    private void capture() {
        fields.forEach((k, v) -> form.put(k, v.getValue()));
    }

    /**
     * Switching tab resets paging to the first page and drops any pending confirmation.
     */
    private void change(String tab) {
        capture();
        this.tab = tab;
        offset = 0;
        confirmation = null;
        rebuildWidgets();
    }

    private void text(String key, String value) {
        rows.add(new Row(key, value, null, null, true));
    }

    /**
     * putIfAbsent means the initial value is used only the first time; later rebuilds keep
     * whatever the user typed.
     */
    private void field(String label, String key, String initial) {
        form.putIfAbsent(key, initial);
        rows.add(new Row(label, "", key, null, true));
    }

    /**
     * Disabled while a reply is awaited; init checks waiting again when it creates the widget.
     */
    private void button(String label, String key, Runnable action, boolean enabled) {
        rows.add(new Row(label, MarriageTheme.tr(key).getString(), null, action, enabled && !waiting));
    }

    private void action(String label, String key, String op, boolean enabled) {
        button(label, key, () -> send(op, new JsonObject()), enabled);
    }

    /**
     * The payload is changed in place: revision comes from the data last received, and a new
     * request id is stored as waitingRequest. The rebuild then redraws every button as inactive
     * until accept or the timeout clears waiting.
     */
    private void send(String op, JsonObject payload) {
        capture();
        payload.addProperty("revision", number(data, "revision"));
        waitingRequest = ++nextRequest;
        payload.addProperty("request", waitingRequest);
        waiting = true;
        waitingAt = System.nanoTime();
        lastAction = op;
        MarriageNetwork.request(op, payload);
        rebuildWidgets();
    }

    private void acceptBoolean(String op, boolean accept) {
        var p = new JsonObject();
        p.addProperty("accept", accept);
        send(op, p);
    }

    // Parses a decimal amount (comma or dot separator) into whole cents.
    private static long cents(String text) {
        // Example: "12,5" becomes 12.5 and then 1250. "1.234" throws ArithmeticException, because
        // a fraction would remain, and text that is not a number throws NumberFormatException;
        // callers catch both as RuntimeException.
        return new BigDecimal(text.strip().replace(',', '.')).movePointRight(2).longValueExact();
    }

    /**
     * On a parse failure nothing is sent; instead a message key is written into the local data,
     * and render shows it below the list.
     */
    private void amount(String op) {
        try {
            capture();
            var payload = new JsonObject();
            payload.addProperty("amount", cents(form.getOrDefault("amount", "0")));
            send(op, payload);
        } catch (RuntimeException failure) {
            data.addProperty("message", "marriage.error.amount");
            rebuildWidgets();
        }
    }

    /**
     * Stores the action and returns to the first page, so the confirm rows are visible.
     */
    private void confirm(Runnable action) {
        confirmation = action;
        offset = 0;
        rebuildWidgets();
    }

    /**
     * Candidates come from the players list minus sides a and b, and only when a union exists.
     * With none set, a blank entry comes first. An unknown current value has index -1, so (−1+1) %
     * n picks the first candidate. Example: ["", p1, p2] with current p2 (index 2) wraps to "".
     */
    private void cyclePlayer(String field, boolean none) {
        capture();
        var u = union();
        var ids = new ArrayList<String>();
        if (none) ids.add("");
        for (var row : array(data, "players")) {
            var id = str(row.getAsJsonObject(), "id");
            if (u != null && !id.equals(str(u, "a")) && !id.equals(str(u, "b"))) ids.add(id);
        }
        if (ids.isEmpty()) return;
        var index = ids.indexOf(form.getOrDefault(field, ""));
        form.put(field, ids.get((index + 1) % ids.size()));
        rebuildWidgets();
    }

    /**
     * Only SEPARATE is offered unless the data has "chronicles". An unknown current mode has index
     * -1 and so becomes the first mode.
     */
    private void cycleMode() {
        var old = form.getOrDefault("mode", "SEPARATE");
        var modes = bool(data, "chronicles") ? List.of("SEPARATE", "JOINT", "SHARED") : List.of("SEPARATE");
        form.put("mode", modes.get((modes.indexOf(old) + 1) % modes.size()));
        rebuildWidgets();
    }

    /**
     * shareA is typed as a number with up to two decimals and sent in hundredths: "50" → 5000,
     * "33,5" → 3350. toIntExact and cents throw on bad input, which the catch turns into the
     * agreement error message. Blank witness slots are left out of the array.
     */
    private void configure() {
        try {
            capture();
            var in = new JsonObject();
            in.addProperty("priest", form.getOrDefault("priest", ""));
            in.addProperty("mode", form.getOrDefault("mode", "SEPARATE"));
            in.addProperty("shareA", Math.toIntExact(cents(form.getOrDefault("shareA", "50"))));
            var witnesses = new JsonArray();
            for (String key : List.of("witness0", "witness1")) {
                var id = form.getOrDefault(key, "");
                if (!id.isBlank()) witnesses.add(id);
            }
            in.add("witnesses", witnesses);
            send("configure", in);
        } catch (RuntimeException failure) {
            data.addProperty("message", "marriage.error.agreement");
            rebuildWidgets();
        }
    }

    /**
     * Rebuilds the whole row list from data on every init. When union is null, str and number
     * return "" and 0, so phase is "" and the checks against it fail.
     */
    private void rows() {
        rows = new ArrayList<>();
        var u = union();
        var phase = str(u, "phase");
        var physical = bool(data, "physical");
        if (document) {
            text("couple", str(data, "a") + " & " + str(data, "b"));
            text("priest", str(data, "priest"));
            text("phase", MarriageTheme.tr("phase." + str(data, "phase")).getString());
            text("mode", MarriageTheme.tr("mode." + str(data, "mode")).getString());
            // A missing marriedAt reads as 0, so the date shown is that of epoch zero in UTC.
            text("date", Instant.ofEpochMilli(number(data, "marriedAt")).atOffset(ZoneOffset.UTC).toLocalDate().toString());
            for (var witness : array(data, "witnesses")) text("witness", witness.getAsString());
            text("verified", str(data, "id"));
            return;
        }
        // A pending confirmation replaces the content of every tab until it is confirmed or
        // dismissed.
        if (confirmation != null) {
            text("confirmation", MarriageTheme.tr("confirm_hint").getString());
            // The field is cleared before the action runs, so the rebuild triggered by send shows
            // the normal tab again.
            button("confirmation", "confirm", () -> { Runnable action = confirmation; confirmation = null; action.run(); }, true);
            button("back", "back", () -> { confirmation = null; rebuildWidgets(); }, true);
            return;
        }
        if (tab.equals("home")) {
            text("civil_status", MarriageTheme.tr("status." + str(data, "status")).getString());
            if (u == null) {
                text("proposal_hint", MarriageTheme.tr("proposal_instructions").getString());
            } else {
                text("couple", str(u, "nameA") + " & " + str(u, "nameB"));
                text("phase", MarriageTheme.tr("phase." + phase).getString());
                if (phase.equals("PROPOSED")) {
                    // Only side b, the recipient, may answer a proposal; everyone else sees a
                    // waiting note.
                    if (self(str(u, "b"))) {
                        button("proposal_received", "accept", () -> acceptBoolean("answer", true), true);
                        button("proposal_received", "decline", () -> acceptBoolean("answer", false), true);
                    } else text("waiting", MarriageTheme.tr("recipient").getString());
                }
                if (phase.equals("ENGAGED")) {
                    button("terms", "terms", () -> change("terms"), physical && party());
                    action("agreement", "agree", "agree", physical && party() && !contains(u, "plan", str(data, "me")));
                    // Guests are invited only after both a and b appear in the plan array; the
                    // couple never sees these buttons.
                    if (contains(u, "plan", str(u, "a")) && contains(u, "plan", str(u, "b")) && !party()) {
                        button("invitation", "accept", () -> acceptBoolean("invitation", true), true);
                        button("invitation", "decline", () -> acceptBoolean("invitation", false), true);
                    }
                }
                if (phase.equals("MARRIED")) {
                    action("documents", "claim_documents", "documents", party() && physical && !contains(u, "claimed", str(data, "me")));
                    button("divorce", "divorce", () -> confirm(() -> send("divorce", new JsonObject())), party());
                } else if (!List.of("DIVORCED", "CANCELLED").contains(phase)) {
                    button("cancel", "cancel", () -> confirm(() -> send("cancel", new JsonObject())), party() || priest());
                }
            }
            button("privacy", bool(data, "publicSpouse") ? "public" : "private", () -> {
                var in = new JsonObject();
                // Sends the inverse of the current flag, so each press toggles the setting.
                in.addProperty("public", !bool(data, "publicSpouse"));
                send("privacy", in);
            }, true);
            for (var row : array(data, "invitations")) {
                var invitation = row.getAsJsonObject();
                // Each invitation row sends a select request with that union's id; the label is
                // the couple's names.
                rows.add(new Row(str(invitation, "a") + " & " + str(invitation, "b"), MarriageTheme.tr("view").getString(), null, () -> {
                    var in = new JsonObject();
                    in.addProperty("union", str(invitation, "id"));
                    send("select", in);
                }, true));
            }
        } else if (tab.equals("terms")) {
            if (u == null) { text("terms", MarriageTheme.tr("engagement_first").getString()); return; }
            // Form defaults are filled from the union only once, so unsaved edits survive
            // refreshes. shareA is stored in hundredths: 5000 becomes "50.00".
            form.putIfAbsent("priest", str(u, "priest"));
            form.putIfAbsent("mode", str(u, "mode"));
            form.putIfAbsent("shareA", new BigDecimal(number(u, "shareA")).movePointLeft(2).toPlainString());
            for (int i = 0; i < 2; i++) form.putIfAbsent("witness" + i, array(u, "witnesses").size() > i ? array(u, "witnesses").get(i).getAsString() : "");
            // Picking a priest, witnesses or mode is enabled only for a party who is physical
            // while the union is ENGAGED.
            rows.add(new Row("priest", name(form.get("priest")), null, () -> cyclePlayer("priest", false), physical && party() && phase.equals("ENGAGED")));
            for (int i = 0; i < 2; i++) { final var k = "witness" + i; rows.add(new Row("witness", name(form.get(k)), null, () -> cyclePlayer(k, true), physical && party() && phase.equals("ENGAGED"))); }
            rows.add(new Row("mode", MarriageTheme.tr("mode." + form.get("mode")).getString(), null, this::cycleMode, physical && party() && phase.equals("ENGAGED")));
            field("share_a", "shareA", form.get("shareA"));
            text("share_hint", MarriageTheme.tr("split_rule").getString());
            // The quote uses the settings fee only when the data says "crown", and zero otherwise.
            text("fee_quote", MarriageTheme.money(bool(data, "crown") ? number(data.getAsJsonObject("settings"), "fee") : 0));
            button("agreement", "save", this::configure, physical && party() && phase.equals("ENGAGED"));
            text("frozen_fee", MarriageTheme.money(number(u, "fee")));
            text("accepted_a", MarriageTheme.tr(contains(u, "plan", str(u, "a")) ? "yes" : "no").getString());
            text("accepted_b", MarriageTheme.tr(contains(u, "plan", str(u, "b")) ? "yes" : "no").getString());
            action("agreement", "agree", "agree", physical && party() && phase.equals("ENGAGED") && !contains(u, "plan", str(data, "me")));
            text("joint_hint", MarriageTheme.tr("joint_details").getString());
        } else if (tab.equals("ceremony")) {
            if (u == null) { text("ceremony", MarriageTheme.tr("engagement_first").getString()); return; }
            text("couple", str(u, "nameA") + " & " + str(u, "nameB"));
            text("phase", MarriageTheme.tr("phase." + phase).getString());
            text("priest", name(str(u, "priest")));
            text("priest_accepted", MarriageTheme.tr(bool(u, "priestAccepted") ? "yes" : "no").getString());
            // Each ceremony phase exposes only its own step buttons, and most of them need the
            // accepted priest.
            if (phase.equals("ENGAGED")) action("ceremony", "start", "start", physical && priest());
            if (phase.equals("OPENING") || phase.equals("INTRODUCTION")) action("ceremony", "next", "next", priest());
            if (phase.equals("OBJECTIONS")) {
                text("objection", MarriageTheme.tr("hud.objections").getString());
                // Remaining objection time, rounded up to whole seconds.
                text("remaining", MarriageTheme.tr("seconds", Math.max(0, (number(u, "objectionUntil") - number(data, "now") + 999) / 1000)).getString());
            }
            if (phase.equals("SUSPENDED")) {
                text("objection", name(str(u, "objector")));
                text("reason", str(u, "reason"));
                text("speaker", MarriageTheme.tr("speaker." + str(u, "speaker")).getString());
                if (priest()) for (var who : List.of("objector", "couple")) button("speaker", "speaker." + who, () -> {
                    var in = new JsonObject(); in.addProperty("speaker", who); send("speaker", in);
                }, true);
                // Parties get "continue" and the priest gets "resume"; the server decides what
                // each one does.
                action("decision", "continue", "continue", party());
                action("ceremony", "resume", "resume", priest());
            }
            if (phase.equals("VOWS")) {
                // && binds tighter than ||, so "ask" is enabled for the priest at vowTurn 0, or at
                // vowTurn 1 once side a has vowed.
                action("vows", "ask", "ask", priest() && (number(u, "vowTurn") == 0 || number(u, "vowTurn") == 1 && contains(u, "vows", str(u, "a"))));
                // vowTurn 1 belongs to side a and vowTurn 2 to side b; a player who has already
                // vowed gets a disabled button.
                var turn = number(u, "vowTurn") == 1 && self(str(u, "a")) || number(u, "vowTurn") == 2 && self(str(u, "b"));
                action("vows", "i_do", "vow", turn && !contains(u, "vows", str(data, "me")));
                action("witness", "sign", "witness", contains(u, "witnesses", str(data, "me")));
                // Sealing needs the priest and both a and b present in vows.
                action("ceremony", "seal", "seal", priest() && contains(u, "vows", str(u, "a")) && contains(u, "vows", str(u, "b")));
            }
            // A blank error shows a dash; otherwise the error string is used as a translation key.
            text("error", str(u, "error").isBlank() ? "—" : Component.translatable(str(u, "error")).getString());
            if (party() && !phase.equals("MARRIED")) button("cancel", "cancel", () -> confirm(() -> send("cancel", new JsonObject())), true);
        } else if (tab.equals("account")) {
            text("personal_balance", MarriageTheme.money(number(data, "wallet")));
            text("shared_balance", MarriageTheme.money(number(u, "balance")));
            text("pending_credits", MarriageTheme.money(number(data, "credits")));
            field("amount", "amount", "10,00");
            // Money moves need a married, physical party in a mode other than SEPARATE.
            // Consolidate additionally needs JOINT. With no union, balance reads as 0.
            var active = physical && party() && phase.equals("MARRIED") && !str(u, "mode").equals("SEPARATE");
            button("account", "deposit", () -> amount("deposit"), active);
            button("account", "withdraw", () -> amount("withdraw"), active);
            action("account", "consolidate", "consolidate", active && str(u, "mode").equals("JOINT"));
            // Claiming credits sends the typed amount and is enabled whenever the credits value is
            // positive.
            button("pending_credits", "claim_credits", () -> amount("credits"), number(data, "credits") > 0);
            text("api_hint", MarriageTheme.tr("payment_api_hint").getString());
        } else if (tab.equals("effects")) {
            var p = MarriageClient.preferences();
            // Preference toggles save at once and rebuild so the caption reflects the new value.
            button("animations", p.enabled ? "on" : "off", () -> { p.enabled = !p.enabled; p.save(); rebuildWidgets(); }, true);
            button("particles", p.reduced ? "reduced" : "normal", () -> { p.reduced = !p.reduced; p.save(); rebuildWidgets(); }, true);
            // Volume steps by 0.1, rounded to one decimal, and wraps to 0 from 0.99 or more: 0.9 →
            // 1.0, then the next press gives 0.
            rows.add(new Row("volume", Math.round(p.volume * 100) + "%", null, () -> { p.volume = p.volume >= .99F ? 0F : Math.round((p.volume + .1F) * 10F) / 10F; p.save(); rebuildWidgets(); }, true));
        } else if (tab.equals("admin")) {
            var settings = data.getAsJsonObject("settings");
            text("fee_current", MarriageTheme.money(number(settings, "fee")));
            // The initial text is the formatted fee with the " €" suffix removed when present, so
            // it can be parsed back by cents.
            field("fee", "fee", MarriageTheme.money(number(settings, "fee")).replace(" €", ""));
            // Only governors may save the fee. On failure the message key is set without a
            // rebuild; render reads it directly each frame.
            button("fee", "save", () -> { try { capture(); var in = new JsonObject(); in.addProperty("amount", cents(form.get("fee"))); send("fee", in); } catch (RuntimeException ignored) { data.addProperty("message", "marriage.error.amount"); } }, bool(data, "governor"));
            if (bool(data, "admin")) {
                // Each setting must be a whole number: longValueExact rejects "1.5". The deep copy
                // keeps any other settings keys unchanged.
                for (String key : List.of("objectionSeconds", "guestRadius", "participantRadius", "ceremonyMinutes", "witnessLimit", "proposalMinutes", "feeCap")) field("setting." + key, key, Long.toString(number(settings, key)));
                button("settings", "save", () -> { try { capture(); var next = settings.deepCopy(); for (String k : List.of("objectionSeconds", "guestRadius", "participantRadius", "ceremonyMinutes", "witnessLimit", "proposalMinutes", "feeCap")) next.addProperty(k, new BigDecimal(form.get(k)).longValueExact()); var in = new JsonObject(); in.add("settings", next); send("settings", in); } catch (RuntimeException ignored) { data.addProperty("message", "marriage.error.settings"); } }, true);
                action("recovery", "retry", "retry", true);
                field("union_id", "adminUnion", "");
                field("reason", "adminReason", "");
                // Admin cancellation goes through the confirm step and sends the union id and
                // reason as typed.
                button("admin_cancel", "cancel", () -> confirm(() -> { var in = new JsonObject(); in.addProperty("union", form.get("adminUnion")); in.addProperty("reason", form.get("adminReason")); send("admin_cancel", in); }), true);
                for (var e : array(data, "records")) { var r = e.getAsJsonObject(); text("record", str(r, "id") + " · " + str(r, "a") + " & " + str(r, "b") + " · " + str(r, "phase")); }
            }
        } else {
            // The journal tab, and any unrecognised tab name, lists history entries. A
            // transaction_ detail with a colon shows the number after the last colon as money
            // ("x:1250" → money(1250)), keeping the raw text when that is not a number. payment_
            // details are blanked.
            for (var entry : array(data, "history")) {
                var row = entry.getAsJsonObject();
                var action = str(row, "action");
                var detail = str(row, "detail");
                if (action.startsWith("transaction_") && detail.contains(":")) {
                    try { detail = MarriageTheme.money(Long.parseLong(detail.substring(detail.lastIndexOf(':') + 1))); } catch (NumberFormatException ignored) {}
                } else if (action.startsWith("payment_")) detail = "";
                text("audit." + action, Instant.ofEpochMilli(number(row, "at")).atOffset(ZoneOffset.UTC).toLocalDateTime() + " · " + detail);
            }
        }
    }

    @Override
    protected void init() {
        // Capture must happen before fields is cleared, since clearing drops the only references
        // to the old boxes' text.
        capture();
        fields.clear();
        // The panel is at most 680 by 410, kept 8 pixels inside each edge, and centred.
        w = Math.min(680, width - 16);
        h = Math.min(410, height - 16);
        x = (width - w) / 2;
        y = (height - h) / 2;
        rows();
        int header = document ? 48 : 72;
        // Rows per page count the header, a 44-pixel footer and 26 pixels per row, with at least
        // one: h=410 with header 72 gives 294/26 = 11.
        visible = Math.max(1, (h - header - 44) / 26);
        // Clamping keeps the page valid when the list has shrunk since the last build.
        offset = Math.clamp(offset, 0, Math.max(0, rows.size() - visible));
        if (!document) {
            var tabs = new ArrayList<String>(List.of("home", "ceremony", "terms", "account", "journal", "effects"));
            // The admin tab appears only for admins or governors; the tab width splits the panel
            // evenly among the tabs.
            if (bool(data, "admin") || bool(data, "governor")) tabs.add("admin");
            int bw = (w - 20) / tabs.size();
            for (int i = 0; i < tabs.size(); i++) {
                String key = tabs.get(i);
                addRenderableWidget(MarriageTheme.button(x + 10 + i * bw, y + 38, bw - 3, 20, MarriageTheme.tr(key), () -> change(key)));
            }
        }
        // Widgets are created only for the current page; render walks the same range to draw
        // labels.
        for (int i = 0; i < visible && offset + i < rows.size(); i++) {
            var row = rows.get(offset + i);
            int yy = y + header + i * 26;
            int right = x + w / 2;
            int rw = w / 2 - 15;
            if (row.field != null) {
                var edit = new EditBox(font, right, yy + 2, rw, 20, MarriageTheme.tr(row.label));
                // The reason box allows 256 characters, every other box 64.
                edit.setMaxLength(row.field.equals("adminReason") ? 256 : 64);
                edit.setValue(form.getOrDefault(row.field, ""));
                fields.put(row.field, edit);
                addRenderableWidget(edit);
            } else if (row.action != null) {
                Button b = addRenderableWidget(MarriageTheme.button(right, yy + 2, rw, 20, Component.literal(row.value), row.action));
                b.active = row.enabled && !waiting;
                b.setTooltip(Tooltip.create(Component.literal(row.value)));
            }
        }
        int fy = y + h - 29;
        addRenderableWidget(MarriageTheme.button(x + 10, fy, 75, 20, MarriageTheme.tr("close"), this::onClose));
        // Paging moves by whole pages, clamped so the last page is filled when possible; each
        // arrow is disabled at its end.
        Button previous = addRenderableWidget(MarriageTheme.button(x + w / 2 - 53, fy, 27, 20, Component.literal("‹"), () -> { offset = Math.max(0, offset - visible); rebuildWidgets(); }));
        previous.active = offset > 0;
        Button next = addRenderableWidget(MarriageTheme.button(x + w / 2 + 26, fy, 27, 20, Component.literal("›"), () -> { offset = Math.min(Math.max(0, rows.size() - visible), offset + visible); rebuildWidgets(); }));
        next.active = offset + visible < rows.size();
        // Refresh is a normal request, so it also disables the buttons until its reply arrives.
        if (!document) addRenderableWidget(MarriageTheme.button(x + w - 85, fy, 75, 20, MarriageTheme.tr("refresh"), () -> send("refresh", new JsonObject())));
    }

    @Override
    public void tick() {
        // Give up waiting for a reply after five seconds.
        if (waiting && System.nanoTime() - waitingAt > 5_000_000_000L) { waiting = false; rebuildWidgets(); }
        // Periodic refresh every 100 ticks while idle.
        if (!document && ++ticks % 100 == 0 && !waiting) send("refresh", new JsonObject());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        g.fill(0, 0, width, height, 0xB51D1520);
        MarriageTheme.panel(g, x, y, w, h);
        MarriageTheme.rings(g, x + 10, y + 7, 23);
        g.drawString(font, title, x + 39, y + 16, 0xFFFFEBC9, false);
        var name = font.plainSubstrByWidth(str(data, "name"), w / 3);
        g.drawString(font, name, x + w - 14 - font.width(name), y + 16, 0xFFFFEBC9, false);
        int header = document ? 48 : 72;
        Component tooltip = null;
        // Labels are translated from "marriage." plus the label, falling back to the raw label.
        // Values are drawn only for text rows, since buttons and boxes show their own. Hovering a
        // row prepares a tooltip with its label and value.
        for (int i = 0; i < visible && offset + i < rows.size(); i++) {
            var row = rows.get(offset + i);
            int yy = y + header + i * 26;
            if (i % 2 == 0) g.fill(x + 10, yy, x + w - 10, yy + 25, 0x15934D56);
            var label = Component.translatableWithFallback("marriage." + row.label, row.label);
            g.drawString(font, font.plainSubstrByWidth(label.getString(), w / 2 - 20), x + 15, yy + 8, MarriageTheme.INK, false);
            if (row.action == null && row.field == null) g.drawString(font, font.plainSubstrByWidth(row.value, w / 2 - 25), x + w / 2, yy + 8, MarriageTheme.GREEN, false);
            if (mx > x + 10 && mx < x + w - 10 && my >= yy && my < yy + 25) tooltip = Component.literal(label.getString() + "\n" + row.value);
        }
        if (!str(data, "message").isBlank()) g.drawString(font, font.plainSubstrByWidth(Component.translatable(str(data, "message")).getString(), w - 20), x + 11, y + h - 43, 0xFF9D3143, false);
        // Shows the visible range and total, for example "12–22 / 30" at offset 11 with 11 per
        // page; an empty list shows "0–0 / 0".
        g.drawCenteredString(font, Math.min(rows.size(), offset + 1) + "–" + Math.min(rows.size(), offset + visible) + " / " + rows.size(), x + w / 2, y + h - 22, MarriageTheme.MUTED);
        super.render(g, mx, my, partial);
        // Drawn after super.render so the tooltip sits above the widgets.
        if (tooltip != null) g.renderTooltip(font, font.split(tooltip, Math.min(330, width - 20)), mx, my);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double hx, double vy) {
        // Each wheel step moves one row, using the sign of the scroll only, clamped to the same
        // range as paging.
        offset = Math.clamp(offset - (int) Math.signum(vy), 0, Math.max(0, rows.size() - visible));
        rebuildWidgets();
        return true;
    }

    @Override
    public void onClose() {
        // Tells the server the screen closed, except when showing a certificate.
        if (!document) MarriageNetwork.request("close", new JsonObject());
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
