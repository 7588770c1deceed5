/*
 * Keeps the marriage model in one mutable object that Gson can serialise: registered citizens,
 * unions that move through a phase machine from proposal, planning and ceremony to a financial
 * commit, then marriage, divorce or cancellation, and money operations keyed by ids the caller
 * supplies. State-changing methods check their preconditions with require, then mutate and record
 * an entry through note. Time comes in as a caller clock that is folded into a never-decreasing
 * high-water mark, and tick applies the deadlines. Money reaches citizens as credits tagged by
 * union, either as a refund or as a cumulative split at the union's share.
 */
package pt.prilavo.domain;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Marriage state: all rules, limits, authorisation, clocks and settlements live here. */
public final class MarriageLedger {
    /**
     * Shared by copy and fromJson, so a copy is a full serialise-and-parse round trip of the
     * public fields.
     */
    public static final Gson JSON = new Gson();
    /**
     * Ceiling for any single amount, operation or credit total; two values at this cap still add
     * without overflowing a long.
     */
    public static final long MAX_MONEY = 900_000_000_000_000_000L;

    public enum Mode { JOINT, SEPARATE, SHARED }
    public enum Phase { PROPOSED, ENGAGED, OPENING, INTRODUCTION, OBJECTIONS, SUSPENDED, VOWS, COMMITTING, MARRIED, DIVORCED, CANCELLED }
    public enum Kind { FUND, DEPOSIT, WITHDRAW, CREDIT, DOCUMENTS, PAYMENT }
    public enum OpState { PREPARED, HELD, DONE, CANCELLED }

    public static final class Settings {
        /**
         * Defaults sit inside the ranges that validate enforces. Durations are converted to
         * milliseconds where they are used.
         */
        public int objectionSeconds = 10, guestRadius = 20, participantRadius = 12, ceremonyMinutes = 30, witnessLimit = 2, proposalMinutes = 15;
        public long fee = 0, feeCap = 50_000;
        public void validate() {
            // The radius rule also needs guestRadius to be at least participantRadius. The fee
            // must fit under feeCap, which is itself capped at 10,000,000, so a stored ledger
            // cannot raise the fee limit without bound.
            require(objectionSeconds >= 3 && objectionSeconds <= 60
                    && guestRadius >= 4 && guestRadius <= 64 && guestRadius >= participantRadius && participantRadius >= 3 && participantRadius <= 32
                    && ceremonyMinutes >= 2 && ceremonyMinutes <= 180 && witnessLimit >= 0 && witnessLimit <= 2
                    && proposalMinutes >= 1 && proposalMinutes <= 120 && fee >= 0 && fee <= feeCap && feeCap <= 10_000_000, "settings");
        }
    }

    public static final class Citizen {
        public UUID id, current;
        public String name; public boolean divorced, publicSpouse = true;
        public long lastProposalAt;
        /**
         * Amounts owed to this citizen, keyed by the union they came from; validate rejects keys
         * that are not known unions.
         */
        public Map<UUID, Long> credits = new LinkedHashMap<>();
        /**
         * addExact makes an overflowing total throw ArithmeticException instead of wrapping to a
         * negative value.
         */
        public long credit() { return credits.values().stream().reduce(0L, Math::addExact); }
    }

    public static final class Union {
        public UUID id, a, b, priest, objector;
        public String nameA, nameB, priestName = "", dimension = "", reason = "", speaker = "", error = "";
        public Phase phase = Phase.PROPOSED, resume = Phase.VOWS;
        public Mode mode = Mode.SEPARATE;
        public List<UUID> witnesses = new ArrayList<>();
        public Map<UUID, String> witnessNames = new LinkedHashMap<>();
        public Set<UUID> invited = new HashSet<>(), confirmedWitnesses = new HashSet<>(), plan = new HashSet<>(), continueVotes = new HashSet<>(), vows = new HashSet<>(), claimed = new HashSet<>();
        public Map<UUID, UUID> ringTokens = new LinkedHashMap<>(), certificateTokens = new LinkedHashMap<>();
        /**
         * Times are high-water clock values. dividedA and dividedB are the running totals that
         * split has already handed out at the current shareA.
         */
        public long createdAt, expiresAt, objectionUntil, marriedAt, divorcedAt, fee, balance, feeEscrow, revision, dividedA, dividedB;
        /**
         * shareA is a's portion out of 10,000, so 5000 means an even split. vowTurn counts how
         * many vows the priest has asked for: 0, 1 or 2.
         */
        public int shareA = 5000, x, y, z, vowTurn;
        public boolean priestAccepted, objected, fundedA, fundedB, feeTransferred, feeAttempted, cancelRequested;
        public boolean party(UUID p) { return a.equals(p) || b.equals(p); }
        public UUID spouse(UUID p) { require(party(p), "party"); return a.equals(p) ? b : a; }
        /**
         * Gives b the odd unit. With a fee of 7, a pays 3 and b pays 4.
         */
        public long feePart(UUID p) { require(party(p), "party"); return p.equals(a) ? fee / 2 : fee - fee / 2; }
        public boolean active() { return phase != Phase.CANCELLED && phase != Phase.DIVORCED; }
        /**
         * COMMITTING is not listed, so tick's ceremony deadline does not apply once the financial
         * seal is set.
         */
        public boolean ceremony() { return switch (phase) { case OPENING, INTRODUCTION, OBJECTIONS, SUSPENDED, VOWS -> true; default -> false; }; }
    }

    public static final class Operation {
        public UUID id, actor, union;
        public Kind kind;
        public OpState state = OpState.PREPARED;
        public long amount, fee, at;
        public String consumer = "", error = "";
    }

    /**
     * One audit entry. union is null for actions that are not tied to a union.
     */
    public record Audit(long at, UUID actor, UUID union, String action, String detail) { }

    public Settings settings = new Settings();
    public long revision, highWater;
    public Map<UUID, Citizen> citizens = new LinkedHashMap<>();
    public Map<UUID, Union> unions = new LinkedHashMap<>();
    public Map<UUID, Operation> operations = new LinkedHashMap<>();
    public List<Audit> audit = new ArrayList<>();

    /**
     * The thrown message is the key with a fixed prefix. Callers see either a rejected request or
     * a completed change for each require that comes before the mutation.
     */
    public static void require(boolean condition, String key) { if (!condition) throw new IllegalStateException("marriage.error." + key); }
    /**
     * Deterministic name-based UUID of the UTF-8 bytes, so the same string always maps to the same
     * id.
     */
    public static UUID key(String value) { return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8)); }
    /**
     * Clock readings never move backwards. After now(100), a call to now(50) still returns 100, so
     * deadlines and audit times stay ordered even when a caller sends a stale clock.
     */
    public long now(long clock) { require(clock >= 0, "clock"); highWater = Math.max(clock, highWater); return highWater; }

    /**
     * Bumps the ledger revision, and the union revision when there is one. It inserts at the head,
     * so audit runs newest first, and it drops the oldest entries beyond 1000.
     */
    public void note(UUID actor, Union u, String action, String detail, long at) {
        revision++; if (u != null) u.revision++;
        audit.addFirst(new Audit(now(at), actor, u == null ? null : u.id, action, detail));
        while (audit.size() > 1000) audit.removeLast();
    }

    /**
     * Registers a citizen or renames an existing one. The 10,000 limit applies only to ids that
     * are not yet known.
     */
    public Citizen citizen(UUID id, String name) {
        require(id != null && name != null && !name.isBlank() && name.length() <= 64, "player");
        require(citizens.containsKey(id) || citizens.size() < 10000, "capacity");
        Citizen c = citizens.computeIfAbsent(id, k -> { Citizen n = new Citizen(); n.id = k; return n; });
        c.name = name; return c;
    }
    public Citizen citizen(UUID id) { Citizen c = citizens.get(id); require(c != null, "player"); return c; }
    public Union union(UUID id) { Union u = unions.get(id); require(u != null, "union"); return u; }
    /**
     * An unknown citizen counts as having no union. A dangling current id throws through union.
     */
    public Union current(UUID p) { Citizen c = citizens.get(p); return c == null || c.current == null ? null : union(c.current); }

    /**
     * Both citizens must already be registered. Their lookups run before unions.put, so a missing
     * one leaves nothing stored. The offer expires after proposalMinutes, for example 15 minutes,
     * which is 900,000 ms after creation.
     */
    public Union propose(UUID a, UUID b, long clock) {
        require(!a.equals(b), "self"); require(current(a) == null && current(b) == null, "occupied");
        require(unions.size() < 10000, "capacity");
        Union u = new Union(); u.id = UUID.randomUUID(); u.a = a; u.b = b; u.nameA = citizen(a).name; u.nameB = citizen(b).name;
        u.createdAt = now(clock); u.expiresAt = u.createdAt + settings.proposalMinutes * 60_000L;
        unions.put(u.id, u); citizen(a).current = u.id; citizen(b).current = u.id;
        note(a, u, "proposal", "", clock); return u;
    }
    public void answer(Union u, UUID actor, boolean accept, long clock) {
        // Only b can answer, and only before expiry. A rejection goes through cancel with b as the
        // actor, which is allowed because b is a party.
        require(u.phase == Phase.PROPOSED && actor.equals(u.b) && now(clock) < u.expiresAt, "proposal");
        if (!accept) { cancel(u, actor, clock); return; }
        // The deadline is cleared because planning has no timeout.
        u.phase = Phase.ENGAGED; u.expiresAt = 0; note(actor, u, "engaged", "", clock);
    }
    /**
     * Either party may rewrite the terms while ENGAGED. The priest and witnesses must be
     * registered, distinct from the parties and from each other, and there can be no more
     * witnesses than witnessLimit.
     */
    public void configure(Union u, UUID actor, UUID priest, List<UUID> witnesses, Mode mode, int shareA, long fee, long clock) {
        require(u.party(actor) && u.phase == Phase.ENGAGED, "planning");
        require(priest != null && !u.party(priest) && citizens.containsKey(priest), "priest");
        require(witnesses != null && witnesses.size() <= settings.witnessLimit && new HashSet<>(witnesses).size() == witnesses.size()
                && witnesses.stream().allMatch(p -> !u.party(p) && !p.equals(priest) && citizens.containsKey(p)), "witnesses");
        require(mode != null && shareA >= 0 && shareA <= 10_000 && fee >= 0 && fee <= settings.feeCap, "agreement");
        // Names are copied at this point, so a later rename of a citizen does not change what this
        // union shows.
        u.priest = priest; u.priestName = citizen(priest).name; u.witnesses = new ArrayList<>(witnesses);
        u.witnessNames.clear(); witnesses.forEach(p -> u.witnessNames.put(p, citizen(p).name));
        // Changing the terms voids earlier agreement, invitations, priest acceptance, vows and
        // witness signatures, so everything must be accepted again. A new share restarts the
        // cumulative split, since what was divided so far was divided at the old share.
        if (shareA != u.shareA) { u.dividedA = 0; u.dividedB = 0; }
        // The union's resume phase and objection flag are kept. Only planning consent and ceremony
        // progress are reset here.
        u.mode = mode; u.shareA = shareA; u.fee = fee; u.plan.clear(); u.invited.clear(); u.priestAccepted = false; u.vows.clear(); u.confirmedWitnesses.clear();
        note(actor, u, "agreement_changed", mode + "/" + shareA + "/" + fee, clock);
    }
    public void agree(Union u, UUID p, long clock) {
        require(u.party(p) && u.phase == Phase.ENGAGED && u.priest != null, "planning");
        // Set.add returns false on a repeat, so a second acceptance writes no audit entry.
        if (u.plan.add(p)) note(p, u, "agreement_accepted", "", clock);
    }
    public void invitation(Union u, UUID p, boolean accept, long clock) {
        // Invitations open only after both parties have accepted the current terms, which
        // configure clears again.
        require(u.phase == Phase.ENGAGED && u.plan.containsAll(List.of(u.a, u.b)) && (p.equals(u.priest) || u.witnesses.contains(p)), "invitation");
        // The priest keeps a flag, while witnesses join or leave the invited set, so a later
        // decline withdraws an earlier acceptance.
        if (p.equals(u.priest)) u.priestAccepted = accept; else if (accept) u.invited.add(p); else u.invited.remove(p);
        note(p, u, accept ? "invitation_accepted" : "invitation_declined", "", clock);
    }
    public void start(Union u, UUID p, String dimension, int x, int y, int z, long clock) {
        // Every listed witness must have accepted; with no witnesses, containsAll is true. The
        // ceremony deadline starts here and is enforced by tick.
        require(u.phase == Phase.ENGAGED && p.equals(u.priest) && u.priestAccepted && u.plan.containsAll(List.of(u.a, u.b)) && u.invited.containsAll(u.witnesses), "ready");
        u.dimension = dimension; u.x = x; u.y = y; u.z = z; u.phase = Phase.OPENING; u.expiresAt = now(clock) + settings.ceremonyMinutes * 60_000L;
        note(p, u, "opening", "", clock);
    }
    /**
     * Advances OPENING to INTRODUCTION and then to OBJECTIONS. Any other phase throws, and so does
     * a priest whose acceptance finish or cancel has cleared.
     */
    public void next(Union u, UUID p, long clock) {
        require(p.equals(u.priest) && u.priestAccepted, "priest");
        if (u.phase == Phase.OPENING) u.phase = Phase.INTRODUCTION;
        else if (u.phase == Phase.INTRODUCTION) { u.phase = Phase.OBJECTIONS; u.objectionUntil = now(clock) + settings.objectionSeconds * 1_000L; }
        else throw new IllegalStateException("marriage.error.phase");
        note(p, u, "ceremony_step", u.phase.name(), clock);
    }
    public void objection(Union u, UUID p, long clock) {
        // Anyone who is not a party may object, including the priest, but objected is never reset
        // in this class, so each union accepts at most one objection.
        require(u.phase == Phase.OBJECTIONS && now(clock) < u.objectionUntil && !u.party(p) && !u.objected, "objection");
        // suspend writes its own entry first, so the objection entry ends up newest in the audit.
        u.objected = true; u.objector = p; u.reason = ""; suspend(u, "objection", clock); note(p, u, "objection", "", clock);
    }
    public void reason(Union u, UUID p, String text, long clock) {
        // Only the objector, only while suspended. The text is limited to 256 characters, with no
        // control code points.
        require(u.phase == Phase.SUSPENDED && p.equals(u.objector) && text != null && text.length() <= 256 && text.codePoints().noneMatch(Character::isISOControl), "reason");
        u.reason = text; note(p, u, "objection_reason", text, clock);
    }
    public void suspend(Union u, String reason, long clock) {
        // The first suspension picks the resume target. A suspension during OBJECTIONS resumes at
        // VOWS, skipping the rest of the window. Suspending again keeps the target that was
        // already chosen.
        require(u.ceremony(), "phase"); if (u.phase != Phase.SUSPENDED) { u.resume = u.phase == Phase.OBJECTIONS ? Phase.VOWS : u.phase; u.phase = Phase.SUSPENDED; }
        // Votes, vows, witness signatures and the vow turn are wiped, so after resuming the vow
        // sequence restarts from the beginning.
        u.continueVotes.clear(); u.vows.clear(); u.confirmedWitnesses.clear(); u.vowTurn = 0; u.error = reason;
        note(null, u, "suspended", reason, clock);
    }
    public void continueVote(Union u, UUID p, long clock) { require(u.phase == Phase.SUSPENDED && u.party(p), "party"); u.continueVotes.add(p); note(p, u, "continue_vote", "", clock); }
    public void resume(Union u, UUID p, long clock) {
        // Both parties must have voted since the last suspension before the priest can resume.
        require(u.phase == Phase.SUSPENDED && p.equals(u.priest) && u.continueVotes.containsAll(List.of(u.a, u.b)), "resume");
        u.phase = u.resume; u.error = ""; note(p, u, "resumed", "", clock);
    }
    public void ask(Union u, UUID p, long clock) {
        // The second condition groups as turn 0, or turn 1 with a already vowed, so b is asked
        // only after a has answered, and a third request is refused.
        require(u.phase == Phase.VOWS && p.equals(u.priest), "priest"); require(u.vowTurn == 0 || u.vowTurn == 1 && u.vows.contains(u.a), "vows");
        u.vowTurn++; note(p, u, "ask_vow", u.vowTurn == 1 ? u.a.toString() : u.b.toString(), clock);
    }
    /**
     * A party can vow only on their own turn. Repeating the vow adds nothing to the set but still
     * writes an audit entry.
     */
    public void vow(Union u, UUID p, long clock) { require(u.phase == Phase.VOWS && (u.vowTurn == 1 && p.equals(u.a) || u.vowTurn == 2 && p.equals(u.b)), "vows"); u.vows.add(p); note(p, u, "vow_accepted", "", clock); }
    /**
     * Only listed witnesses who accepted the invitation can sign.
     */
    public void witness(Union u, UUID p, long clock) { require(u.phase == Phase.VOWS && u.witnesses.contains(p) && u.invited.contains(p), "witnesses"); u.confirmedWitnesses.add(p); note(p, u, "witness_signed", "", clock); }
    public void seal(Union u, UUID p, long clock) {
        // Moves to COMMITTING, after which settled FUND operations bring in each party's money.
        require(u.phase == Phase.VOWS && p.equals(u.priest) && u.vows.containsAll(List.of(u.a, u.b)) && u.confirmedWitnesses.containsAll(u.witnesses), "vows");
        u.phase = Phase.COMMITTING; note(p, u, "financial_seal", "", clock);
    }
    public void finish(Union u, long clock) {
        // The fee must have been transferred unless it is zero, and the escrow must already be
        // emptied by that transfer.
        require(u.phase == Phase.COMMITTING && u.fundedA && u.fundedB && (u.fee == 0 || u.feeTransferred) && u.feeEscrow == 0, "pending");
        u.phase = Phase.MARRIED; u.error = ""; u.marriedAt = now(clock);
        // Each spouse gets fresh random ring and certificate tokens, which validate requires for a
        // married union.
        for (UUID p : List.of(u.a, u.b)) { u.ringTokens.put(p, UUID.randomUUID()); u.certificateTokens.put(p, UUID.randomUUID()); }
        // Clearing priestAccepted makes next refuse the priest from now on.
        u.priestAccepted = false; note(null, u, "married", "", clock);
        // A cancel requested during COMMITTING is carried out now as a divorce, so the pooled
        // balance is split by share.
        if (u.cancelRequested) divorce(u, u.a, clock);
    }
    public void cancel(Union u, UUID p, long clock) {
        // && binds tighter than ||, so a party passes this check in any phase, while the priest
        // passes only outside MARRIED. The next check then refuses finished unions for everyone.
        require(u.party(p) || p.equals(u.priest) && u.phase != Phase.MARRIED, "party");
        require(u.phase != Phase.MARRIED && u.phase != Phase.DIVORCED && u.phase != Phase.CANCELLED, "phase");
        // Money may be in flight, so the cancel is only recorded. finish, abortFinancial or
        // cancelCommitted completes it later.
        if (u.phase == Phase.COMMITTING) { u.cancelRequested = true; note(p, u, "cancel_pending", "Funds will settle before dissolution", clock); return; }
        u.phase = Phase.CANCELLED; u.priestAccepted = false; clearCurrent(u); note(p, u, "cancelled", "", clock);
    }
    /**
     * Allowed only while no fee transfer has been attempted. Each completed FUND is refunded in
     * full, fee part included. A party who funded 1000 with a fee of 50 added 950 to the balance
     * and 50 to the escrow, and gets 1000 back as credit.
     */
    public void abortFinancial(Union u, long clock) {
        require(u.phase == Phase.COMMITTING && u.cancelRequested && !u.feeAttempted, "pending");
        for (Operation o : operations.values()) if (Objects.equals(o.union, u.id) && o.kind == Kind.FUND && o.state == OpState.DONE) credit(o.actor, u.id, o.amount);
        u.balance = 0; u.feeEscrow = 0; u.phase = Phase.CANCELLED; u.priestAccepted = false; clearCurrent(u);
        note(null, u, "financial_cancelled", "Refunds reserved for their original owners", clock);
    }
    public void cancelCommitted(Union u, UUID actor, long clock) {
        // Once a fee transfer has been attempted the fee is not refunded. Only the pooled balance
        // is split between the parties by share.
        require(u.phase == Phase.COMMITTING && u.cancelRequested && u.feeAttempted && u.fundedA && u.fundedB, "pending");
        split(u, u.balance); u.balance = 0; u.phase = Phase.CANCELLED; u.priestAccepted = false; clearCurrent(u);
        note(actor, u, "cancelled_after_fee_attempt", "Previously authorised fee remains in settlement; shared assets reserved for owners", clock);
    }
    public void divorce(Union u, UUID p, long clock) {
        require(u.party(p) && u.phase == Phase.MARRIED, "married"); u.phase = Phase.DIVORCED; u.divorcedAt = now(clock);
        // Both citizens keep the divorced flag after this, which status reads once they have no
        // current union.
        split(u, u.balance); u.balance = 0; clearCurrent(u); citizen(u.a).divorced = true; citizen(u.b).divorced = true;
        note(p, u, "divorced", "", clock);
    }
    /**
     * A pointer is cleared only if it still names this union, so a party who has since moved to
     * another union is not detached.
     */
    private void clearCurrent(Union u) { for (UUID p : List.of(u.a, u.b)) if (u.id.equals(citizen(p).current)) citizen(p).current = null; }
    private void split(Union u, long amount) {
        // Splits are cumulative: the entitlement is taken over everything divided at this share, so
        // rounding never drifts. Two splits of 1 at shareA 5000 give b the first unit and a the
        // second.
        long total = Math.addExact(Math.addExact(u.dividedA, u.dividedB), amount);
        // The total is split into a quotient and a remainder to avoid total times shareA
        // overflowing. At shareA 3000, dividing 10 gives a 3 and b 7. Dividing 5 more makes the
        // total 15 and the entitlement 4, so a gets 1 and b gets 4.
        long entitled = total / 10_000L * u.shareA + (total % 10_000L) * u.shareA / 10_000L;
        // first can fall outside 0 to amount when dividedA was not built at this share. The check
        // throws before any credit is made.
        long first = entitled - u.dividedA; require(first >= 0 && first <= amount, "amount");
        credit(u.a, u.id, first); credit(u.b, u.id, amount - first); u.dividedA = entitled; u.dividedB = total - entitled;
    }

    public void credit(UUID p, UUID origin, long amount) {
        // A zero amount leaves no empty entry. merge with addExact throws on overflow instead of
        // wrapping.
        require(amount >= 0 && amount <= MAX_MONEY, "amount"); if (amount > 0) citizen(p).credits.merge(origin, amount, Math::addExact);
    }
    public Operation op(UUID id, UUID actor, Union u, Kind kind, long amount, long fee, String consumer, long clock) {
        // The id must be new, so replaying a request that was already recorded is refused here.
        // The fee is part of the amount, never more than it.
        require(operations.size() < 65536 && !operations.containsKey(id) && amount >= 0 && amount <= MAX_MONEY && fee >= 0 && fee <= amount, "transaction");
        Operation o = new Operation(); o.id = id; o.actor = actor; o.union = u == null ? null : u.id; o.kind = kind; o.amount = amount; o.fee = fee; o.consumer = consumer; o.at = now(clock);
        operations.put(id, o); return o;
    }
    public void settled(Operation o, long clock) {
        require(o.state == OpState.PREPARED, "transaction");
        Union u = o.union == null ? null : union(o.union);
        switch (o.kind) {
            case FUND -> {
                // FUND money that arrives after the union was cancelled goes back to its sender as
                // credit instead of into the pool.
                if (u.phase == Phase.CANCELLED) credit(o.actor, u.id, o.amount);
                else {
                    require(u.phase == Phase.COMMITTING, "phase");
                    // Each party can fund only once, and only a party can fund.
                    if (o.actor.equals(u.a)) { require(!u.fundedA, "transaction"); u.fundedA = true; } else { require(o.actor.equals(u.b) && !u.fundedB, "transaction"); u.fundedB = true; }
                    // The fee share is held in escrow and the rest is pooled. finish requires the
                    // escrow to be zero.
                    u.feeEscrow = Math.addExact(u.feeEscrow, o.fee); u.balance = Math.addExact(u.balance, o.amount - o.fee);
                }
            }
            // Before marriage, or after it has ended, a deposit is paid out to the parties by
            // share instead of being pooled.
            case DEPOSIT -> { if (u.phase == Phase.MARRIED) u.balance = Math.addExact(u.balance, o.amount); else split(u, o.amount); }
            case DOCUMENTS -> u.claimed.add(o.actor);
            // WITHDRAW, CREDIT and PAYMENT only change state. A PAYMENT is HELD rather than
            // PREPARED, so settled refuses it.
            default -> { }
        }
        o.state = OpState.DONE; o.error = ""; note(o.actor, u, "transaction_" + o.kind.name(), o.id + ":" + o.amount, clock);
    }
    public void withdrawReserve(Union u, UUID p, long amount) {
        // Only a SEPARATE union blocks spending from the pool. The amount must be positive and
        // covered by the balance.
        require(u.phase == Phase.MARRIED && u.party(p) && u.mode != Mode.SEPARATE && amount > 0 && amount <= u.balance, "funds");
        u.balance -= amount;
    }

    public Operation reservePayment(UUID id, UUID p, UUID union, String consumer, long amount, long clock) {
        // A repeated call with the same id returns the earlier operation without reserving again,
        // but only if every field matches. A mismatch throws.
        Operation old = operations.get(id); if (old != null) {
            require(old.kind == Kind.PAYMENT && old.actor.equals(p) && Objects.equals(old.union, union) && old.consumer.equals(consumer) && old.amount == amount, "transaction");
            return old;
        }
        require(id != null && operations.size() < 65536 && amount > 0 && amount <= MAX_MONEY, "transaction");
        // The balance is reduced before the operation is recorded as HELD.
        Union u = union(union); withdrawReserve(u, p, amount); Operation o = op(id, p, u, Kind.PAYMENT, amount, 0, consumer, clock); o.state = OpState.HELD;
        note(p, u, "payment_reserved", id.toString(), clock); return o;
    }

    public void payment(UUID id, String consumer, boolean commit, long clock) {
        Operation o = operations.get(id); require(o != null && o.kind == Kind.PAYMENT && o.consumer.equals(consumer), "transaction");
        // A repeat that asks for the outcome already reached is accepted silently, while asking
        // for the opposite outcome throws.
        if (o.state != OpState.HELD) { require(o.state == (commit ? OpState.DONE : OpState.CANCELLED), "transaction"); return; }
        // A refund goes back to the pool only if the union is still married. Otherwise it is split
        // to the parties' credits by share.
        Union u = union(o.union); if (!commit) { if (u.phase == Phase.MARRIED) u.balance = Math.addExact(u.balance, o.amount); else split(u, o.amount); }
        o.state = commit ? OpState.DONE : OpState.CANCELLED; note(o.actor, u, commit ? "payment_committed" : "payment_refunded", id.toString(), clock);
    }

    public void tick(long clock) {
        long now = now(clock);
        for (Union u : unions.values()) {
            // Proposals and ceremonies share expiresAt, and a timeout cancels with a as the actor.
            // Because the ceremony check comes first, a window that is still open after the
            // ceremony deadline leads to a cancel, not to vows.
            if (u.phase == Phase.PROPOSED && now >= u.expiresAt) cancel(u, u.a, now);
            else if (u.ceremony() && now >= u.expiresAt) cancel(u, u.a, now);
            else if (u.phase == Phase.OBJECTIONS && now >= u.objectionUntil) { u.phase = Phase.VOWS; note(null, u, "objections_closed", "", now); }
        }
    }

    /**
     * A pending proposal reads as SINGLE, and every phase from ENGAGED to COMMITTING reads as
     * ENGAGED.
     */
    public String status(UUID p) { Union u = current(p); return u == null ? (citizen(p).divorced ? "DIVORCED" : "SINGLE") : u.phase == Phase.MARRIED ? "MARRIED" : u.phase == Phase.PROPOSED ? "SINGLE" : "ENGAGED"; }
    public MarriageLedger copy() { return fromJson(JSON.toJson(this)); }
    /**
     * A parsed ledger is checked before it is returned, and any inconsistency throws with the
     * storage key.
     */
    public static MarriageLedger fromJson(String json) { MarriageLedger l = JSON.fromJson(json, MarriageLedger.class); l.validate(); return l; }
    public void validate() {
        require(settings != null && citizens != null && unions != null && operations != null && audit != null && citizens.size() <= 10_000 && unions.size() <= 10_000 && operations.size() <= 65536 && audit.size() <= 1000 && highWater >= 0 && revision >= 0, "storage");
        settings.validate();
        for (var e : citizens.entrySet()) {
            // credit() is summed with addExact, so a credit map whose total overflows throws
            // ArithmeticException rather than failing the check.
            Citizen c = e.getValue(); require(c != null && e.getKey().equals(c.id) && c.name != null && c.name.length() <= 64 && c.credits != null && c.credit() >= 0 && c.credit() <= MAX_MONEY, "storage");
            if (c.current != null) { Union u = union(c.current); require(u.active() && u.party(c.id), "storage"); }
            for (var v : c.credits.entrySet()) require(unions.containsKey(v.getKey()) && v.getValue() >= 0, "storage");
        }
        for (var e : unions.entrySet()) {
            Union u = e.getValue();
            // The fee bound matches the settings limit and the witness bound matches
            // witnessLimit's maximum. Plan and vow sets may hold only parties.
            require(u != null && e.getKey().equals(u.id) && u.a != null && u.b != null && !u.a.equals(u.b) && citizens.containsKey(u.a) && citizens.containsKey(u.b) && u.phase != null && u.mode != null && u.balance >= 0 && u.balance <= MAX_MONEY && u.fee >= 0 && u.fee <= 10_000_000 && u.feeEscrow >= 0 && u.feeEscrow <= u.fee && u.shareA >= 0 && u.shareA <= 10_000 && u.dividedA >= 0 && u.dividedB >= 0 && u.dividedA <= MAX_MONEY && u.dividedB <= MAX_MONEY && u.witnesses != null && u.witnesses.size() <= 2 && new HashSet<>(u.witnesses).size() == u.witnesses.size() && u.plan != null && u.plan.stream().allMatch(u::party) && u.vows != null && u.vows.stream().allMatch(u::party), "storage");
            // Links must agree in both directions: every active union is its parties' current
            // union, and each current pointer names an active union the citizen belongs to.
            if (u.active()) require(u.id.equals(citizen(u.a).current) && u.id.equals(citizen(u.b).current), "storage");
            if (u.phase == Phase.MARRIED) require(u.marriedAt > 0 && u.fundedA && u.fundedB && u.feeEscrow == 0 && u.ringTokens.keySet().equals(Set.of(u.a, u.b)) && u.certificateTokens.keySet().equals(Set.of(u.a, u.b)), "storage");
        }
        for (var e : operations.entrySet()) {
            // Operations must name a registered actor, and any union they name must exist.
            Operation o = e.getValue(); require(o != null && e.getKey().equals(o.id) && o.actor != null && citizens.containsKey(o.actor) && o.kind != null && o.state != null && o.amount >= 0 && o.amount <= MAX_MONEY && o.fee >= 0 && o.fee <= o.amount && o.consumer != null && o.consumer.length() <= 64 && (o.union == null || unions.containsKey(o.union)), "storage");
        }
    }
}
