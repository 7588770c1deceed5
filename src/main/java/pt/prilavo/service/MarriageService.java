/*
 * Runs the server side of the marriage flow. Player actions arrive through request (and propose,
 * open, inspect), pass physical checks such as altar session, distance and participant presence,
 * and then go to the MarriageLedger inside MarriageData; the result is persisted and sent back as
 * a JSON snapshot. Wallet and item movements are recorded as ledger operations and carried out
 * through WalletJournal intents. settle drives COMMITTING unions to completion and is called from
 * seal, from the admin retry and from tick. Per-player transient state lives in static HashMaps
 * that logout trims and clear empties.
 */
package pt.prilavo.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.slf4j.LoggerFactory;

import pt.prilavo.api.MarriagePermissions;
import pt.prilavo.block.BlockRegistry;
import pt.prilavo.block.WeddingAltarBlock;
import pt.prilavo.compat.CouncilBridge;
import pt.prilavo.compat.CrownBridge;
import pt.prilavo.compat.NotificationsBridge;
import pt.prilavo.compat.WalletBridge;
import pt.prilavo.data.MarriageData;
import pt.prilavo.domain.MarriageLedger;
import pt.prilavo.network.MarriageNetwork;

public final class MarriageService {
    /**
     * Altar session for one player: pos is the altar's master block, and expires is a
     * System.nanoTime deadline, so wall-clock changes do not affect it.
     */
    private record Station(String dimension, BlockPos pos, long expires) {}
    /**
     * Keyed by player UUID; open adds an entry, while personal, the close action and logout remove
     * it.
     */
    private static final Map<UUID, Station> STATIONS = new HashMap<>();
    /**
     * Last request time in nanoTime per player. Read actions (refresh, close) use READ_LAST and
     * all others use LAST, so UI polling never throttles real actions.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>(), READ_LAST = new HashMap<>();
    private static final Map<UUID, Long> PROPOSALS = new HashMap<>();
    /**
     * The union each player is viewing. It is only a hint: selected() re-checks membership before
     * using it, so a stale entry falls back to the player's own union.
     */
    private static final Map<UUID, UUID> SELECTED = new HashMap<>();
    /**
     * Last union revision broadcast as a scene, keyed by union id; tick compares against it to
     * spot changes.
     */
    private static final Map<UUID, Long> SCENES = new HashMap<>();
    /**
     * Makes tick log its failure only once until clear resets it.
     */
    private static boolean reported;

    private MarriageService() {}
    /**
     * Precondition for every request-driven entry point: a real, non-fake player on the server
     * thread. The static maps are plain HashMaps, and this keeps request access to them on that
     * thread.
     */
    public static void player(ServerPlayer p) { MarriageLedger.require(p != null && !(p instanceof FakePlayer) && p.getServer() != null && p.getServer().isSameThread(), "thread"); }
    /**
     * Besides returning the shared data, each call refreshes the caller's citizen record with
     * their current WalletBridge name, so names stored in unions stay current.
     */
    public static MarriageData data(ServerPlayer p) { player(p); MarriageData d = MarriageData.get(p.getServer()); d.available(); d.ledger.citizen(p.getUUID(), WalletBridge.name(p)); return d; }

    // True while the player's altar session is unexpired, nearby and the altar structure is still intact.
    public static boolean station(ServerPlayer p) {
        // 64 is a squared distance, so the player must stay within 8 blocks of the altar centre.
        // The structure is re-validated on every call, so breaking the altar ends physical access
        // at once.
        Station s = STATIONS.get(p.getUUID()); return s != null && System.nanoTime() < s.expires && s.dimension.equals(p.level().dimension().location().toString()) && p.distanceToSqr(Vec3.atCenterOf(s.pos)) <= 64 &&
                p.level().getBlockState(s.pos).getBlock() instanceof WeddingAltarBlock b && b.validStructure(p.level(), s.pos);
    }
    private static void physical(ServerPlayer p) { MarriageLedger.require(station(p), "altar"); }

    /**
     * Opens the altar screen and starts a physical session.
     */
    public static void open(ServerPlayer p, BlockPos pos) {
        // The clicked block is resolved to the master block so all parts of one altar share one
        // session position. 300_000_000_000 ns is 300 seconds. physical(p) runs right after the
        // put so an invalid altar fails immediately.
        try { data(p); pos = WeddingAltarBlock.master(p.level(), pos); STATIONS.put(p.getUUID(), new Station(p.level().dimension().location().toString(), pos, System.nanoTime() + 300_000_000_000L)); physical(p); sendOpen(p); }
        catch (RuntimeException e) { tell(p, error(e)); }
    }
    /**
     * Opens the screen without an altar; dropping the session makes every physical-only action
     * fail with "altar".
     */
    public static void personal(ServerPlayer p) { try { data(p); STATIONS.remove(p.getUUID()); sendOpen(p); } catch (RuntimeException e) { tell(p, error(e)); } }

    public static void propose(ServerPlayer p, ServerPlayer target) {
        // 25 is squared, so the target must be within 5 blocks, on the same level, with the
        // engagement ring in the proposer's main hand.
        player(p); MarriageLedger.require(p.isAlive() && target.isAlive() && p.level()==target.level() && p.distanceToSqr(target)<=25 && p.getMainHandItem().is(BlockRegistry.ENGAGEMENT_RING.get()), "proposal");
        // The cooldown uses the ledger's clock rather than raw wall time. Example: last at 1000
        // and clock at 20000 gives 19000, which is under 30_000, so the call fails with
        // "cooldown".
        MarriageData d = data(p); long clock = d.ledger.now(System.currentTimeMillis()); long last = d.ledger.citizen(p.getUUID()).lastProposalAt;
        MarriageLedger.require(clock-last >= 30_000L, "cooldown");
        // Registers the target's current name before the union is created.
        d.ledger.citizen(target.getUUID(), WalletBridge.name(target));
        // lastProposalAt is written only after ledger.propose returns, so a rejected proposal does
        // not start a cooldown.
        MarriageLedger.Union u = d.ledger.propose(p.getUUID(), target.getUUID(), clock); d.ledger.citizen(p.getUUID()).lastProposalAt = clock;
        // The new union becomes the selected view for both players, so each opened screen shows
        // it.
        d.persist(p.getServer()); PROPOSALS.put(p.getUUID(), clock); SELECTED.put(p.getUUID(), u.id); SELECTED.put(target.getUUID(), u.id); sendOpen(p); sendOpen(target);
        NotificationsBridge.send(target, "marriage.notice.proposal", WalletBridge.name(p));
    }

    /**
     * Preference order: an explicit selection the player still belongs to (or any union for an
     * admin at an altar), then the player's own current union, then the first active union where
     * they are priest or witness, in the map's iteration order.
     */
    private static MarriageLedger.Union selected(ServerPlayer p, MarriageData d) {
        MarriageLedger.Union own = d.ledger.current(p.getUUID()); UUID id = SELECTED.get(p.getUUID()); MarriageLedger.Union u = id == null ? null : d.ledger.unions.get(id);
        if (u != null && (u.party(p.getUUID()) || p.getUUID().equals(u.priest) || u.witnesses.contains(p.getUUID()) || MarriagePermissions.admin(p) && station(p))) return u;
        if (own != null) return own;
        return d.ledger.unions.values().stream().filter(r -> r.active() && (p.getUUID().equals(r.priest) || r.witnesses.contains(p.getUUID()))).findFirst().orElse(null);
    }

    /**
     * Central dispatcher for client actions. reply echoes the client's request number so it can
     * match the answer; it stays 0 when none was sent.
     */
    public static void request(ServerPlayer p, String action, String json) {
        long reply = 0; try {
            MarriageData d = data(p); long nano = System.nanoTime();
            // The timestamp is stored before the throttle test, so even a dropped call resets the
            // window. Example: two refreshes 150 ms apart fall within 200 ms, so the second
            // returns silently with no reply.
            boolean read = action.equals("refresh") || action.equals("close"); Long previous = (read ? READ_LAST : LAST).put(p.getUUID(), nano);
            if (previous != null && nano - previous < (read ? 200_000_000L : 100_000_000L)) return;
            // Size, bracket balance and nesting are checked on the raw text before Gson parses it.
            envelope(json); JsonObject in = JsonParser.parseString(json).getAsJsonObject();
            // longValueExact rejects fractions and values beyond long, and the resulting exception
            // becomes a generic error reply.
            if (in.has("request")) { reply = in.get("request").getAsBigDecimal().longValueExact(); MarriageLedger.require(reply > 0, "request"); }
            MarriageLedger.Union u = selected(p, d); long clock = System.currentTimeMillis();
            // Optimistic concurrency: mutating actions must echo the ledger revision the client
            // last saw, or they fail as "stale". Guest actions (objection, reason) and view
            // actions are exempt.
            if (!Set.of("refresh","select","objection","reason","close").contains(action)) MarriageLedger.require(in.has("revision") && in.get("revision").getAsLong()==d.ledger.revision, "stale");
            // close skips persistence and the reply entirely.
            if (action.equals("close")) { STATIONS.remove(p.getUUID()); return; }
            switch (action) {
                case "refresh" -> {}
                // Uses the same membership rule as selected(), so a selection that is accepted
                // here is also honoured there.
                case "select" -> { UUID id = uuid(in, "union"); MarriageLedger.Union target = d.ledger.union(id); MarriageLedger.require(target.party(p.getUUID()) || p.getUUID().equals(target.priest) || target.witnesses.contains(p.getUUID()) || (MarriagePermissions.admin(p) && station(p)), "party"); SELECTED.put(p.getUUID(), id); }
                case "answer" -> { MarriageLedger.require(u != null, "union"); d.ledger.answer(u, p.getUUID(), in.get("accept").getAsBoolean(), clock); }
                // The size check runs before each add, so a third witness fails. Invalid mode
                // names throw from valueOf. JOINT needs WalletBridge. The fee is forced to 0 when
                // Crown is absent. shareA must lie between 0 and 10_000.
                case "configure" -> { physical(p); MarriageLedger.require(u != null, "union"); List<UUID> witnesses = new ArrayList<>(); for (JsonElement e : in.getAsJsonArray("witnesses")) { MarriageLedger.require(witnesses.size() < 2, "witnesses"); witnesses.add(UUID.fromString(e.getAsString())); } MarriageLedger.Mode mode = MarriageLedger.Mode.valueOf(text(in,"mode",16)); MarriageLedger.require(mode == MarriageLedger.Mode.SEPARATE || WalletBridge.loaded(), "chronicles"); long fee = CrownBridge.loaded() ? d.ledger.settings.fee : 0L; d.ledger.configure(u, p.getUUID(), uuid(in, "priest"), witnesses, mode, integer(in,"shareA",0,10_000), fee, clock); }
                // Invitations go out only on the transition of plan size from below 2 to exactly
                // 2, so a repeated agree does not notify priest and witnesses again.
                case "agree" -> { physical(p); MarriageLedger.require(u != null, "union"); int acceptedBefore = u.plan.size(); d.ledger.agree(u, p.getUUID(), clock); if (acceptedBefore < 2 && u.plan.size()==2) for (UUID id : roles(u)) { ServerPlayer invited = p.getServer().getPlayerList().getPlayer(id); if (invited != null) { SELECTED.put(id, u.id); sendOpen(invited); NotificationsBridge.send(invited, "marriage.notice.invitation", u.nameA + " & " + u.nameB); } } }
                case "invitation" -> { MarriageLedger.require(u != null, "union"); d.ledger.invitation(u, p.getUUID(), in.get("accept").getAsBoolean(), clock); }
                // physical(p) guarantees a session exists, so s is non-null. The occupied test
                // ignores the union being started and rejects any other union whose ceremony is
                // running at the same coordinates.
                case "start" -> { physical(p); MarriageLedger.require(u != null, "union"); Station s = STATIONS.get(p.getUUID()); MarriageLedger.require(present(p.getServer(), u, s.dimension, s.pos, d.ledger.settings, true), "presence"); MarriageLedger.require(d.ledger.unions.values().stream().noneMatch(other -> !other.id.equals(SELECTED.getOrDefault(p.getUUID(), d.ledger.citizen(p.getUUID()).current)) && other.ceremony() && other.dimension.equals(s.dimension) && other.x==s.pos.getX() && other.y==s.pos.getY() && other.z==s.pos.getZ()), "occupied"); d.ledger.start(u, p.getUUID(), s.dimension, s.pos.getX(), s.pos.getY(), s.pos.getZ(), clock); }
                case "next" -> { requireCeremony(p,u); d.ledger.next(u,p.getUUID(),clock); }
                // The union comes from the request, not the selection, because guests may have no
                // selection. Presence uses guestRadius, and the objector is then switched to view
                // that union.
                case "objection" -> { u=d.ledger.union(uuid(in,"union")); MarriageLedger.require(guest(p,u,d.ledger.settings.guestRadius), "presence"); d.ledger.objection(u,p.getUUID(),clock); SELECTED.put(p.getUUID(),u.id); }
                case "reason" -> { u=d.ledger.union(uuid(in,"union")); MarriageLedger.require(guest(p,u,d.ledger.settings.guestRadius), "presence"); d.ledger.reason(u,p.getUUID(),text(in,"reason",256),clock); }
                case "continue" -> { requireCeremony(p,u); d.ledger.continueVote(u,p.getUUID(),clock); }
                // Resuming requires everyone, witnesses included, back within participantRadius of
                // the recorded altar.
                case "resume" -> { requireCeremony(p,u); MarriageLedger.require(present(p.getServer(),u,u.dimension,new BlockPos(u.x,u.y,u.z),d.ledger.settings,true), "presence"); d.ledger.resume(u,p.getUUID(),clock); }
                // Only the priest may choose the speaker, and only while SUSPENDED; the value must
                // be "objector" or "couple".
                case "speaker" -> { requireCeremony(p,u); MarriageLedger.require(p.getUUID().equals(u.priest)&&u.phase==MarriageLedger.Phase.SUSPENDED, "priest"); u.speaker=text(in,"speaker",16); MarriageLedger.require(Set.of("objector","couple").contains(u.speaker),"phase"); d.ledger.note(p.getUUID(),u,"speaker",u.speaker,clock); }
                // vowTurn decides which spouse is asked (1 means a), and that spouse gets a fresh
                // screen at once.
                case "ask" -> { requireCeremony(p,u); d.ledger.ask(u,p.getUUID(),clock); ServerPlayer target=p.getServer().getPlayerList().getPlayer(u.vowTurn==1?u.a:u.b); if (target!=null) sendOpen(target); }
                case "vow" -> { requireCeremony(p,u); d.ledger.vow(u,p.getUUID(),clock); }
                case "witness" -> { requireCeremony(p,u); d.ledger.witness(u,p.getUUID(),clock); }
                // Order matters: presence and funds are checked first, then the ledger seals and
                // the state is persisted, so COMMITTING is durable before any money moves in
                // settle.
                case "seal" -> { requireCeremony(p,u); MarriageLedger.require(present(p.getServer(),u,u.dimension,new BlockPos(u.x,u.y,u.z),d.ledger.settings,true), "presence"); preflight(p.getServer(),u); d.ledger.seal(u,p.getUUID(),clock); d.persist(p.getServer()); settle(p.getServer(),u); }
                // If the cancel leaves a COMMITTING union flagged, financial work is aborted when
                // the fee was never attempted; otherwise the committed-cancel path is used.
                case "cancel" -> { MarriageLedger.require(u!=null,"union"); d.ledger.cancel(u,p.getUUID(),clock); if (u.phase==MarriageLedger.Phase.COMMITTING&&u.cancelRequested) if (!u.feeAttempted) d.ledger.abortFinancial(u,clock); else d.ledger.cancelCommitted(u,p.getUUID(),clock); }
                case "divorce" -> { MarriageLedger.require(u!=null,"union"); d.ledger.divorce(u,p.getUUID(),clock); }
                // money treats every operation except "withdraw" as a deposit, so consolidate
                // deposits the whole current wallet balance.
                case "deposit","withdraw","consolidate" -> { physical(p); MarriageLedger.require(u!=null,"union"); money(p,u,action,action.equals("consolidate")?WalletBridge.balance(p):amount(in)); }
                case "credits" -> claimCredits(p,amount(in));
                case "documents" -> { physical(p); MarriageLedger.require(u!=null,"union"); claimDocuments(p,u); }
                case "privacy" -> { d.ledger.citizen(p.getUUID()).publicSpouse=in.get("public").getAsBoolean(); d.ledger.note(p.getUUID(),u,"privacy",Boolean.toString(d.ledger.citizen(p.getUUID()).publicSpouse),clock); }
                // The probe uses a fresh random key, so Crown is asked whether a transfer of this
                // size would work before the fee is stored.
                case "fee" -> { physical(p); MarriageLedger.require(governor(p),"governor"); long fee=amount(in); MarriageLedger.require(fee<=d.ledger.settings.feeCap&&(fee==0||CrownBridge.loaded()),"fee"); CrownBridge.preflight(p.getServer(),MarriageLedger.key("fee-probe:"+UUID.randomUUID()),p.getUUID(),fee); d.ledger.settings.fee=fee; d.ledger.note(p.getUUID(),null,"wedding_fee",Long.toString(fee),clock); }
                // The settings object is replaced wholesale after validate(), and the full JSON is
                // written to the audit note.
                case "settings" -> { physical(p); MarriageLedger.require(MarriagePermissions.admin(p),"admin"); MarriageLedger.Settings next=MarriageLedger.JSON.fromJson(in.get("settings"),MarriageLedger.Settings.class); next.validate(); MarriageLedger.require(next.fee==0||CrownBridge.loaded(),"crown"); d.ledger.settings=next; d.ledger.note(p.getUUID(),null,"admin_settings",MarriageLedger.JSON.toJson(next),clock); }
                // The reason needs at least 8 characters after stripping, and married unions
                // cannot be force-cancelled. The cancel is issued as party a, since the admin is
                // not a party.
                case "admin_cancel" -> { physical(p); MarriageLedger.require(MarriagePermissions.admin(p),"admin"); MarriageLedger.Union target=d.ledger.union(uuid(in,"union")); String why=text(in,"reason",256); MarriageLedger.require(why.strip().length()>=8 && target.phase!=MarriageLedger.Phase.MARRIED,"reason"); d.ledger.cancel(target,target.a,clock); if (target.phase==MarriageLedger.Phase.COMMITTING) if (!target.feeAttempted) d.ledger.abortFinancial(target,clock); else d.ledger.cancelCommitted(target,p.getUUID(),clock); d.ledger.note(p.getUUID(),target,"admin_cancel",why,clock); }
                // Recovers every online player's pending journal first, then retries settlement of
                // each COMMITTING union; no new intents are created.
                case "retry" -> { physical(p); MarriageLedger.require(MarriagePermissions.admin(p),"admin"); for (ServerPlayer online: p.getServer().getPlayerList().getPlayers()) WalletJournal.recover(online); for (MarriageLedger.Union pending: d.ledger.unions.values()) if (pending.phase==MarriageLedger.Phase.COMMITTING) settle(p.getServer(),pending); d.ledger.note(p.getUUID(),null,"admin_retry","Existing intents only",clock); }
                default -> throw new IllegalStateException("marriage.error.request");
            }
            // On success, the requester gets a full snapshot with an empty message, and other
            // participants get a lighter "changed" signal.
            d.persist(p.getServer()); send(p, "", reply); if (u != null) refreshParticipants(p.getServer(), u, p.getUUID());
        } catch (RuntimeException | LinkageError failure) {
            // Errors are shown inside a snapshot. If building that snapshot also fails (for
            // example over the capacity limit), a chat message is used instead. LinkageError is
            // caught as well, so a bridge whose classes fail to link produces an error reply.
            try { send(p, error(failure), reply); } catch (RuntimeException ignored) { tell(p, error(failure)); }
        }
    }

    private static void preflight(MinecraftServer s, MarriageLedger.Union u) {
        // Refuses to seal while either spouse still has a pending wallet journal.
        MarriageData d=MarriageData.get(s); MarriageLedger.require(!d.journals.containsKey(u.a)&&!d.journals.containsKey(u.b),"pending");
        // Both spouses must be online and able to cover their fee share. In JOINT mode each
        // leftover balance is summed; addExact throws on overflow. Example: A has 500 with fee 100
        // and B has 300 with fee 0, giving a total of 700.
        long total=0; for (UUID id: List.of(u.a,u.b)) { ServerPlayer p=s.getPlayerList().getPlayer(id); MarriageLedger.require(p!=null,"presence"); long fee=u.feePart(id); if (fee>0||u.mode==MarriageLedger.Mode.JOINT){ long balance=WalletBridge.balance(p); MarriageLedger.require(balance>=fee,"funds"); total=Math.addExact(total,u.mode==MarriageLedger.Mode.JOINT?balance-fee:0); } }
        // The pooled leftover must fit the MAX_MONEY cap, and Crown preflights the fee under the
        // same deterministic key that settle later transfers with.
        MarriageLedger.require(total<=MarriageLedger.MAX_MONEY,"amount"); CrownBridge.preflight(s,MarriageLedger.key(u.id+":wedding-fee"),u.a,u.fee);
    }

    /**
     * Idempotent step that may need several calls. Each call funds whichever side is still
     * unfunded, then transfers the fee and finishes.
     */
    public static void settle(MinecraftServer server, MarriageLedger.Union u) {
        // Precondition: the union must be COMMITTING.
        MarriageData d=MarriageData.get(server); d.available(); MarriageLedger.require(u.phase==MarriageLedger.Phase.COMMITTING,"phase"); try {
            // A cancel requested before the fee was touched unwinds the funding and ends here.
            if (u.cancelRequested&&!u.feeAttempted) { d.ledger.abortFinancial(u,System.currentTimeMillis()); d.persist(server); return; }
            // Recovery runs first and the funded flag is re-read, because recovering a pending
            // journal can complete an earlier FUND operation. The receipt key is derived from the
            // union and party, so a retry reuses the same key. JOINT mode moves the whole wallet
            // and SEPARATE only the fee share; the leftover must still fit under the
            // MAX_MONEY pool cap.
            if (!u.fundedA||!u.fundedB) { if (!present(server,u,u.dimension,new BlockPos(u.x,u.y,u.z),d.ledger.settings,true)) return; for (UUID id: List.of(u.a,u.b)) if (!(id.equals(u.a)?u.fundedA:u.fundedB)) { ServerPlayer p=server.getPlayerList().getPlayer(id); WalletJournal.recover(p); if (id.equals(u.a)?u.fundedA:u.fundedB) continue; long fee=u.feePart(id); long amount=u.mode==MarriageLedger.Mode.JOINT?WalletBridge.balance(p):fee; MarriageLedger.require(amount>=fee&&amount-fee<=MarriageLedger.MAX_MONEY-u.balance,"funds"); UUID receipt=MarriageLedger.key(u.id+":fund:"+id); CompoundTag intent=WalletJournal.intent(p,receipt,-amount,null); MarriageLedger.Operation op=d.ledger.op(receipt,id,u,MarriageLedger.Kind.FUND,amount,fee,"",System.currentTimeMillis()); WalletJournal.begin(p,op,intent); } }
            // feeAttempted is persisted before the Crown transfer, so an interruption mid-transfer
            // still counts as attempted; tick later retries it under the same key. Finishing,
            // persisting, the "married" scene and notifications to online spouses follow.
            if (u.fundedA&&u.fundedB) { if (u.fee>0&&!u.feeTransferred) { u.feeAttempted=true; d.persist(server); CrownBridge.transfer(server,MarriageLedger.key(u.id+":wedding-fee"),u.a,u.fee); u.feeTransferred=true; u.feeEscrow=0; d.persist(server); } d.ledger.finish(u,System.currentTimeMillis()); d.persist(server); scene(server,u,"married"); for (UUID id: List.of(u.a,u.b)) { ServerPlayer p=server.getPlayerList().getPlayer(id); if (p!=null) NotificationsBridge.send(p,"marriage.notice.married",u.nameA+" & "+u.nameB); } }
        } catch (RuntimeException | LinkageError failed) { u.error=error(failed); d.setDirty(); }
    }

    /**
     * A withdrawal is reserved in the ledger before the wallet journal begins. A deposit is capped
     * so the pool stays within MAX_MONEY.
     */
    public static void money(ServerPlayer p,MarriageLedger.Union u,String operation,long amount){physical(p); MarriageData d=data(p); WalletJournal.recover(p); MarriageLedger.require(u.party(p.getUUID())&&u.phase==MarriageLedger.Phase.MARRIED&&u.mode!=MarriageLedger.Mode.SEPARATE&&amount>0,"funds"); boolean deposit=!operation.equals("withdraw"); if(deposit)MarriageLedger.require(amount<=MarriageLedger.MAX_MONEY-u.balance,"amount");else MarriageLedger.require(amount<=u.balance,"funds"); UUID id=UUID.randomUUID(); CompoundTag intent=WalletJournal.intent(p,id,deposit?-amount:amount,null); MarriageLedger.Operation o=d.ledger.op(id,p.getUUID(),u,deposit?MarriageLedger.Kind.DEPOSIT:MarriageLedger.Kind.WITHDRAW,amount,0,"",System.currentTimeMillis()); if(!deposit)d.ledger.withdrawReserve(u,p.getUUID(),amount); WalletJournal.begin(p,o,intent);}
    /**
     * Credits are drained per origin in key iteration order. Example: origins holding 30 and 50
     * with a claim of 60 remove the first and leave 20 on the second. The ledger entries are
     * reduced before the journal begins.
     */
    public static void claimCredits(ServerPlayer p,long amount){MarriageData d=data(p);WalletJournal.recover(p);MarriageLedger.Citizen c=d.ledger.citizen(p.getUUID());MarriageLedger.require(amount>0&&amount<=c.credit(),"funds");UUID id=UUID.randomUUID();CompoundTag intent=WalletJournal.intent(p,id,amount,null);MarriageLedger.Operation o=d.ledger.op(id,p.getUUID(),null,MarriageLedger.Kind.CREDIT,amount,0,"",System.currentTimeMillis());long left=amount;for(UUID origin:List.copyOf(c.credits.keySet())){long take=Math.min(left,c.credits.get(origin));long remain=c.credits.get(origin)-take;if(remain==0)c.credits.remove(origin);else c.credits.put(origin,remain);left-=take;if(left==0)break;}WalletJournal.begin(p,o,intent);}
    /**
     * Works on a copy of the inventory list: the ring (false) and then the certificate (true) each
     * take the first empty slot among 0 to 35, so two free slots are required. The journal applies
     * the new list with a money change of 0.
     */
    public static void claimDocuments(ServerPlayer p,MarriageLedger.Union u){physical(p);MarriageData d=data(p);WalletJournal.recover(p);MarriageLedger.require(u.party(p.getUUID())&&u.phase==MarriageLedger.Phase.MARRIED&&!u.claimed.contains(p.getUUID()),"documents");List<ItemStack>after=WalletJournal.items(p);for(boolean b:List.of(false,true)){int i=-1;for(int n=0;n<36;n++)if(after.get(n).isEmpty()){i=n;break;}MarriageLedger.require(i>=0,"inventory");after.set(i,documentStack(u,p.getUUID(),b));}UUID id=UUID.randomUUID();CompoundTag intent=WalletJournal.intent(p,id,0,after);MarriageLedger.Operation op=d.ledger.op(id,p.getUUID(),u,MarriageLedger.Kind.DOCUMENTS,0,0,"",System.currentTimeMillis());WalletJournal.begin(p,op,intent);}
    /**
     * Each item carries the union, owner and that owner's per-item token under the "prilavo"
     * custom data key; document() checks these.
     */
    public static ItemStack documentStack(MarriageLedger.Union u,UUID owner,boolean certificate){ItemStack s=new ItemStack(certificate?BlockRegistry.CERTIFICATE.get():BlockRegistry.WEDDING_RING.get());CompoundTag ref=new CompoundTag();ref.putUUID("union",u.id);ref.putUUID("owner",owner);ref.putUUID("token",(certificate?u.certificateTokens:u.ringTokens).get(owner));CompoundTag c=new CompoundTag();c.put("prilavo",ref);s.set(DataComponents.CUSTOM_DATA,CustomData.of(c));return s;}
    public static Map<String,Object> document(ServerPlayer holder, ItemStack stack) {
        // Only certificates and wedding rings are accepted.
        player(holder); MarriageData d=MarriageData.get(holder.getServer()); boolean certificate=stack.is(BlockRegistry.CERTIFICATE.get()); MarriageLedger.require(certificate||stack.is(BlockRegistry.WEDDING_RING.get()),"documents");
        // All three UUIDs must be present; anything else is rejected as "forged".
        CompoundTag ref=stack.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().getCompound("prilavo"); MarriageLedger.require(ref.hasUUID("union")&&ref.hasUUID("owner")&&ref.hasUUID("token"),"forged");
        // The owner must be a party, and the token must equal the one stored for that owner and
        // item kind.
        MarriageLedger.Union u=d.ledger.union(ref.getUUID("union")); UUID owner=ref.getUUID("owner"); MarriageLedger.require(u.party(owner)&&ref.getUUID("token").equals((certificate?u.certificateTokens:u.ringTokens).get(owner)),"forged");
        // A LinkedHashMap keeps the field order stable in the JSON shown to the client.
        Map<String,Object> result=new LinkedHashMap<>();result.put("authentic",true);result.put("id",u.id.toString());result.put("a",u.nameA);result.put("b",u.nameB);result.put("priest",u.priestName);result.put("witnesses",u.witnessNames.values());result.put("mode",u.mode.name());result.put("marriedAt",u.marriedAt);result.put("phase",u.phase.name());result.put("owner",owner.toString());return result;}
    public static void inspect(ServerPlayer p, InteractionHand hand) {
        // document() validates first in every case. For certificates, when realmidentity is
        // loaded, display is delegated through reflection; if reflection fails, the built-in
        // document view is used.
        try { Map<String,Object> doc=document(p,p.getItemInHand(hand)); if(p.getItemInHand(hand).is(BlockRegistry.CERTIFICATE.get())&&ModList.get().isLoaded("realmidentity")) try{Class.forName("pt.realmidentity.service.IdentityService").getMethod("inspectMarriageHeld",ServerPlayer.class,InteractionHand.class).invoke(null,p,hand);return;}catch(ReflectiveOperationException ignored){} MarriageNetwork.document(p,MarriageLedger.JSON.toJson(doc)); }
        catch (RuntimeException e) { tell(p,error(e)); }
    }

    /**
     * Witnesses in order, then the priest if one is set.
     */
    private static List<UUID> roles(MarriageLedger.Union u){List<UUID>list=new ArrayList<>(u.witnesses); if(u.priest!=null)list.add(u.priest);return list;}
    /**
     * Ceremony actions need the union and the caller within participantRadius of its altar.
     */
    private static void requireCeremony(ServerPlayer p, MarriageLedger.Union u) { MarriageLedger.require(u!=null && guest(p,u,MarriageData.get(p.getServer()).ledger.settings.participantRadius),"presence"); }
    /**
     * The radius is squared as a double to match distanceToSqr; a radius of 16 allows a squared
     * distance up to 256.
     */
    public static boolean guest(ServerPlayer p, MarriageLedger.Union u, int radius) { return p.isAlive()&&p.level().dimension().location().toString().equals(u.dimension)&&p.distanceToSqr(Vec3.atCenterOf(new BlockPos(u.x,u.y,u.z)))<=(double)radius*radius; }
    /**
     * Spouses and priest must be online, alive, in the dimension and within participantRadius.
     * Witnesses are checked only when the flag is set. Any failure returns false.
     */
    public static boolean present(MinecraftServer s, MarriageLedger.Union u, String dimension, BlockPos pos, MarriageLedger.Settings rules, boolean witnesses) {
        for (UUID id: List.of(u.a,u.b,u.priest)) { ServerPlayer p=s.getPlayerList().getPlayer(id); if (p==null||!p.isAlive()||!p.level().dimension().location().toString().equals(dimension)||p.distanceToSqr(Vec3.atCenterOf(pos))>(double)rules.participantRadius*rules.participantRadius) return false; }
        if (witnesses) for (UUID id: u.witnesses) { ServerPlayer p=s.getPlayerList().getPlayer(id); if (p==null||!p.isAlive()||!p.level().dimension().location().toString().equals(dimension)||p.distanceToSqr(Vec3.atCenterOf(pos))>(double)rules.participantRadius*rules.participantRadius) return false; }
        return true;
    }
    /**
     * Admins always qualify. Council is asked at max(now, highWater) so the query time never falls
     * behind the ledger. Any failure, including missing bridge classes, means not a governor.
     */
    public static boolean governor(ServerPlayer p) { if (MarriagePermissions.admin(p)) return true; try { CouncilBridge.Governor g=CouncilBridge.governor(p.getServer(), Math.max(System.currentTimeMillis(), MarriageData.get(p.getServer()).ledger.highWater)); return g!=null&&g.id().equals(p.getUUID()); } catch (RuntimeException | LinkageError e) { return false; } }

    private static void sendOpen(ServerPlayer p) { MarriageNetwork.open(p, snapshot(p, "")); }
    public static void send(ServerPlayer p, String message) { send(p, message, 0); }
    /**
     * Parses the snapshot back into a tree only to attach the reply number.
     */
    private static void send(ServerPlayer p, String message, long reply) { JsonObject view=JsonParser.parseString(snapshot(p,message)).getAsJsonObject(); view.addProperty("reply",reply); MarriageNetwork.snapshot(p, MarriageLedger.JSON.toJson(view)); }
    /**
     * Builds the complete client view as JSON.
     */
    public static String snapshot(ServerPlayer p, String message) {
        MarriageData d=data(p); MarriageLedger.Union u=selected(p,d); Map<String,Object> view=new LinkedHashMap<>();
        view.put("me",p.getUUID().toString()); view.put("name",WalletBridge.name(p)); view.put("revision",d.ledger.revision); view.put("now",Math.max(d.ledger.highWater,System.currentTimeMillis())); view.put("status",d.ledger.status(p.getUUID())); view.put("physical",station(p)); view.put("admin",station(p)&&MarriagePermissions.admin(p)); view.put("governor",station(p)&&governor(p)); view.put("settings",d.ledger.settings); view.put("chronicles",WalletBridge.loaded()); view.put("crown",CrownBridge.loaded()); view.put("message",message); view.put("credits",d.ledger.citizen(p.getUUID()).credit()); view.put("publicSpouse",d.ledger.citizen(p.getUUID()).publicSpouse); long wallet=0; try{wallet=WalletBridge.balance(p);}catch(RuntimeException ignored){} view.put("wallet",wallet);
        // Item tokens are stripped so they never reach the client, because documents are checked
        // against them. Non-parties also lose the money fields.
        if (u!=null) { JsonObject info=MarriageLedger.JSON.toJsonTree(u).getAsJsonObject(); info.remove("ringTokens"); info.remove("certificateTokens"); if (!u.party(p.getUUID())) { info.remove("balance"); info.remove("feeEscrow"); } view.put("union",info); }
        // Lists at most 128 online players.
        view.put("players",p.getServer().getPlayerList().getPlayers().stream().limit(128).map(other->Map.of("id",other.getUUID().toString(),"name",WalletBridge.name(other))).toList());
        // Own unions sort first, then ENGAGED ones, then the rest; at most 12 are shown.
        view.put("invitations",d.ledger.unions.values().stream().filter(r->r.active()&&(r.party(p.getUUID())||p.getUUID().equals(r.priest)||r.witnesses.contains(p.getUUID()))).sorted(Comparator.comparingInt(r->r.party(p.getUUID())?0:r.phase==MarriageLedger.Phase.ENGAGED?1:2)).limit(12).map(r->Map.of("id",r.id.toString(),"a",r.nameA,"b",r.nameB,"phase",r.phase.name())).toList());
        // Audit entries for unions where the player is a party, at most 20.
        view.put("history",d.ledger.audit.stream().filter(a->a.union()!=null&&d.ledger.union(a.union()).party(p.getUUID())).limit(20).toList());
        // Admin views appear only while the admin is at an altar; errors lists PREPARED
        // operations.
        if (station(p)&&MarriagePermissions.admin(p)) { view.put("audit",d.ledger.audit.stream().limit(20).toList()); view.put("records",d.ledger.unions.values().stream().filter(MarriageLedger.Union::active).limit(32).map(r->Map.of("id",r.id.toString(),"a",r.nameA,"b",r.nameB,"phase",r.phase.name(),"error",r.error)).toList()); view.put("errors",d.ledger.operations.values().stream().filter(o->o.state==MarriageLedger.OpState.PREPARED).limit(20).toList()); }
        // Views over 65536 characters are refused with "capacity".
        String json=MarriageLedger.JSON.toJson(view); MarriageLedger.require(json.length()<=65536,"capacity"); return json;
    }
    /**
     * The set removes duplicates, and the requester is skipped because they already received a
     * snapshot.
     */
    private static void refreshParticipants(MinecraftServer server, MarriageLedger.Union u, UUID except) { Set<UUID> ids=new HashSet<>(roles(u)); ids.add(u.a); ids.add(u.b); for (UUID id: ids) if (!id.equals(except)) { ServerPlayer target=server.getPlayerList().getPlayer(id); if (target!=null) MarriageNetwork.changed(target); } }
    public static void scene(MinecraftServer server, MarriageLedger.Union u, String kind) {
        // One event map is built once and reused for every recipient.
        Map<String,Object> event=new LinkedHashMap<>(); event.put("id",u.id.toString()); event.put("kind",kind); event.put("a",u.nameA); event.put("b",u.nameB); event.put("objector",u.objector==null?"":MarriageData.get(server).ledger.citizen(u.objector).name); event.put("objectorId",u.objector==null?"":u.objector.toString()); event.put("reason",u.reason); event.put("speaker",u.speaker); event.put("now",Math.max(System.currentTimeMillis(),MarriageData.get(server).ledger.highWater)); event.put("until",u.objectionUntil); event.put("duration",MarriageData.get(server).ledger.settings.objectionSeconds); event.put("revision",u.revision); event.put("canObject",u.phase==MarriageLedger.Phase.OBJECTIONS);
        // Only players within guestRadius receive it; "party" is overwritten per recipient before
        // serialising.
        for (ServerPlayer p: server.getPlayerList().getPlayers()) if (guest(p,u,MarriageData.get(server).ledger.settings.guestRadius)) { event.put("party",u.party(p.getUUID())); MarriageNetwork.scene(p, MarriageLedger.JSON.toJson(event)); }
    }

    /**
     * Periodic driver for ceremonies, settlement and journal recovery.
     */
    public static void tick(MinecraftServer server) {
        // Runs every 10 ticks. The 20 and 100 modulo checks below are multiples of 10, so they
        // still fire.
        if (server.getTickCount()%10!=0) return;
        try {
            // The starting revision decides whether anything is persisted at the end.
            MarriageData d=MarriageData.get(server); d.available(); long before=d.ledger.revision; d.ledger.tick(System.currentTimeMillis());
            // Loops over a copied list, so changes to the union map during the loop do not disturb
            // iteration.
            for (MarriageLedger.Union u: List.copyOf(d.ledger.unions.values())) {
                // An unloaded chunk or a broken altar suspends with "altar", and a missing
                // participant with "absence". hasChunkAt avoids loading chunks.
                if (u.ceremony()&&u.phase!=MarriageLedger.Phase.SUSPENDED) { ServerLevel level=server.getLevel(ResourceKey.create(Registries.DIMENSION,ResourceLocation.parse(u.dimension))); BlockPos pos=new BlockPos(u.x,u.y,u.z); boolean altar=level!=null&&level.hasChunkAt(pos)&&level.getBlockState(pos).getBlock() instanceof WeddingAltarBlock b&&b.validStructure(level,pos); if(!altar||!present(server,u,u.dimension,pos,d.ledger.settings,true))d.ledger.suspend(u,altar?"absence":"altar",System.currentTimeMillis()); }
                // Settlement is retried every 100 ticks.
                if (u.phase==MarriageLedger.Phase.COMMITTING&&server.getTickCount()%100==0) settle(server,u);
                // Retries an interrupted fee transfer for a cancelled union under the same key;
                // failures are recorded on the union.
                if (u.phase==MarriageLedger.Phase.CANCELLED&&u.feeAttempted&&!u.feeTransferred&&u.feeEscrow>0&&server.getTickCount()%100==0) try{CrownBridge.transfer(server,MarriageLedger.key(u.id+":wedding-fee"),u.a,u.fee);u.feeTransferred=true;u.feeEscrow=0;d.ledger.note(null,u,"cancelled_fee_settled","",System.currentTimeMillis());}catch(RuntimeException e){u.error=error(e);d.setDirty();}
                // Broadcast a scene on every revision change; during objections also refresh the countdown periodically.
                if (u.ceremony()) { Long previous=SCENES.put(u.id,u.revision); if (previous==null||previous!=u.revision) scene(server,u,u.phase.name().toLowerCase(Locale.ROOT)); else if (u.phase==MarriageLedger.Phase.OBJECTIONS&&server.getTickCount()%20==0) scene(server,u,"objections"); }
            }
            // Retries pending journals of online players every 100 ticks and records failures on
            // the matching operation.
            if (server.getTickCount()%100==0) for (ServerPlayer p: server.getPlayerList().getPlayers()) if (d.journals.containsKey(p.getUUID())) try{WalletJournal.recover(p);}catch(RuntimeException e){MarriageLedger.Operation op=d.ledger.operations.get(d.journals.get(p.getUUID()).getUUID("id"));op.error=error(e);d.setDirty();}
            // settle persists on its own, so this covers only ledger changes made in this tick.
            if (d.ledger.revision != before) d.persist(server);
        } catch (RuntimeException | LinkageError e) { if (!reported) { reported=true; LoggerFactory.getLogger("PrilaVo").error("Marriage operations paused safely",e); } }
    }
    /**
     * At startup every running ceremony is suspended with "restart", so a later resume re-checks
     * presence.
     */
    public static void started(MinecraftServer server) { try{MarriageData d=MarriageData.get(server);for(MarriageLedger.Union u:d.ledger.unions.values())if(u.ceremony())d.ledger.suspend(u,"restart",System.currentTimeMillis());d.persist(server);}catch(RuntimeException e){LoggerFactory.getLogger("PrilaVo").error("Marriage registry remains unavailable",e);} }
    /**
     * Completes any wallet journal left pending from an earlier session when the player logs in.
     */
    public static void login(ServerPlayer p) { try{data(p);WalletJournal.recover(p);MarriageData.get(p.getServer()).persist(p.getServer());}catch(RuntimeException e){tell(p,error(e));} }
    /**
     * SCENES is keyed by union, not player, so it is kept here.
     */
    public static void logout(UUID id) { STATIONS.remove(id);LAST.remove(id);READ_LAST.remove(id);SELECTED.remove(id);PROPOSALS.remove(id); }
    public static void clear() { STATIONS.clear();LAST.clear();READ_LAST.clear();PROPOSALS.clear();SELECTED.clear();SCENES.clear(); reported=false; }
    /**
     * Only messages starting with "marriage.error." pass through; any other exception text becomes
     * the generic key.
     */
    public static String error(Throwable t) { String s=Objects.toString(t.getMessage(),""); return s.startsWith("marriage.error.")?s:"marriage.error.request"; }
    private static void tell(ServerPlayer p,String key){p.displayClientMessage(Component.translatable(key),false);}
    /**
     * Requires a JSON string primitive no longer than max.
     */
    private static String text(JsonObject o,String k,int max){JsonElement v=o.get(k);MarriageLedger.require(v!=null&&v.isJsonPrimitive()&&v.getAsJsonPrimitive().isString()&&v.getAsString().length()<=max,"request");return v.getAsString();}
    /**
     * 36 is the length of a canonical UUID string.
     */
    private static UUID uuid(JsonObject o,String k){return UUID.fromString(text(o,k,36));}
    /**
     * intValueExact rejects fractions and values outside int before the range check.
     */
    private static int integer(JsonObject o,String k,int min,int max){int n=o.get(k).getAsBigDecimal().intValueExact();MarriageLedger.require(n>=min&&n<=max,"request");return n;}
    /**
     * Accepted amounts range from 0 to MarriageLedger.MAX_MONEY, which leaves headroom below
     * Long.MAX_VALUE.
     */
    private static long amount(JsonObject o){long n=o.get("amount").getAsBigDecimal().longValueExact();MarriageLedger.require(n>=0&&n<=MarriageLedger.MAX_MONEY,"amount");return n;}
    // Rejects oversized, unbalanced or deeply nested JSON before it reaches the parser.
    private static void envelope(String json){MarriageLedger.require(json!=null&&json.length()<=8192&&json.stripLeading().startsWith("{"),"request");int depth=0,nodes=0;boolean quoted=false,escape=false;for(char c:json.toCharArray()){if(quoted){if(escape)escape=false;else if(c=='\\')escape=true;else if(c=='"')quoted=false;}else if(c=='"')quoted=true;else if(c=='{'||c=='[')MarriageLedger.require(++depth<=12&&++nodes<=256,"request");else if(c=='}'||c==']')MarriageLedger.require(--depth>=0,"request");}MarriageLedger.require(!quoted&&depth==0,"request");}
}
