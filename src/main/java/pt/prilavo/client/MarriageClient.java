/*
 * Client side of the ceremony: `receive` takes server messages by kind and either updates the
 * marriage screens or stores the latest ceremony scene with its timing in static fields. A GUI
 * layer calls `render` every frame to draw an animated scroll from that scene. `tick` turns key
 * presses into objection requests. `disconnect` clears the scene state. Display and sound
 * preferences are loaded once from a JSON file under config and shared by every path.
 */
package pt.prilavo.client;

import static pt.prilavo.client.MarriageScreen.bool;
import static pt.prilavo.client.MarriageScreen.number;
import static pt.prilavo.client.MarriageScreen.str;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

import pt.prilavo.MarriageSounds;
import pt.prilavo.network.MarriageNetwork;

@EventBusSubscriber(modid = "prilavo", value = Dist.CLIENT)
public final class MarriageClient {
    /**
     * Defaults to G. `ModEvents.keys` registers it, and `tick` drains its queued presses.
     */
    public static final KeyMapping OBJECT = new KeyMapping("key.prilavo.object", GLFW.GLFW_KEY_G, "key.categories.prilavo");
    private static Preferences preferences;
    private static JsonObject scene;
    /**
     * `received` is when the latest scene arrived and anchors `remaining()`. `phaseStarted` only
     * moves when the union id or kind changes, so repeated updates within one phase do not restart
     * the animation.
     */
    private static long received, phaseStarted;
    private static String phaseKey = "";
    /**
     * Last whole second seen by the countdown, so each countdown sound plays once per second. The
     * value -1 makes the next second count as new.
     */
    private static int lastSecond = -1;
    private static int soundsPlayed;

    /**
     * `save` writes the fields as pretty JSON. Any IO failure is dropped, so the in-memory values
     * stay in use without being persisted.
     */
    public static final class Preferences { public boolean enabled = true, reduced = false; public float volume = .65F; public void save(){try{Files.createDirectories(Path.of("config"));Files.writeString(Path.of("config/realm-marriage-visuals.json"),new GsonBuilder().setPrettyPrinting().create().toJson(this));}catch(IOException ignored){}}}

    private MarriageClient() {}
    /**
     * Loads once and caches. The file replaces the defaults only if it is a regular file of at
     * most 4096 bytes, parses to a non-null object, and has a finite volume within 0..1. For
     * example, a volume of 1.5 discards the whole file, not just that field. Any read or parse
     * error also keeps the defaults.
     */
    public static Preferences preferences(){if(preferences==null){preferences=new Preferences();try{Path p=Path.of("config/realm-marriage-visuals.json");if(Files.isRegularFile(p)&&Files.size(p)<=4096){Preferences loaded=new Gson().fromJson(Files.readString(p),Preferences.class);if(loaded!=null&&Float.isFinite(loaded.volume)&&loaded.volume>=0&&loaded.volume<=1)preferences=loaded;}}catch(IOException|RuntimeException ignored){}}return preferences;}
    public static int soundsPlayed(){return soundsPlayed;}
    public static JsonObject currentScene(){return scene;}

    /**
     * Null or oversized payloads are ignored. Non-object JSON, unknown kinds and any runtime error
     * end the call silently.
     */
    public static void receive(String kind, String json) {
        try {
            if(json==null||json.length()>65536)return; JsonObject payload=JsonParser.parseString(json).getAsJsonObject(); Minecraft mc=Minecraft.getInstance();
            switch(kind) {
                // A snapshot only updates an open marriage screen and never opens one; the certificate
                // view keeps its certificate.
                case "snapshot" -> { if(mc.screen instanceof MarriageScreen s&&!s.document)s.accept(payload); }
                // Reuses an open live screen; otherwise it opens a new live screen.
                case "open" -> { if(mc.screen instanceof MarriageScreen s&&!s.document)s.accept(payload); else mc.setScreen(new MarriageScreen(payload,false)); }
                // Always replaces whatever screen is open with the certificate view.
                case "document" -> mc.setScreen(new MarriageScreen(payload,true));
                // Asks the server to refresh only while a live screen is open. The answer comes
                // back later as a snapshot.
                case "changed" -> { if(mc.screen instanceof MarriageScreen s&&!s.document)MarriageNetwork.request("refresh",new JsonObject()); }
                // The phase key is "id:kind". A second objections scene for the same union only
                // replaces the scene and `received`. A switch to "suspended" resets `phaseStarted`
                // and `lastSecond`, plays the objection sound when enabled, and opens the reason
                // dialog only for the player whose UUID equals objectorId.
                case "scene" -> {boolean changed=!(str(payload,"id")+":"+str(payload,"kind")).equals(phaseKey);scene=payload;received=System.nanoTime();if(changed){phaseKey=str(payload,"id")+":"+str(payload,"kind");phaseStarted=received;lastSecond=-1;String s=switch(str(payload,"kind")){case "opening"->"opening";case "suspended"->"objection";case "married"->"married";default->"";};if(!s.isBlank()&&preferences().enabled)sound(s);if(str(payload,"kind").equals("suspended")&&mc.player!=null&&mc.player.getUUID().toString().equals(str(payload,"objectorId")))mc.setScreen(new ObjectionScreen(str(payload,"id")));}}
                default -> {}
            }
        } catch(RuntimeException ignored){}
    }

    /**
     * A volume of 0 plays nothing and leaves the counter unchanged.
     */
    private static void sound(String id) { if(preferences().volume>0){Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(MarriageSounds.sound(id),1,preferences().volume));soundsPlayed++;} }
    // Seconds left in the current phase, adjusted for the time since the scene arrived
    private static double remaining(){return scene==null?0:Math.max(0,(number(scene,"until")-number(scene,"now"))/1000.0-(System.nanoTime()-received)/1_000_000_000.0);}

    /**
     * Consumes every press queued since the last tick. A press is sent only during objections with
     * time left, when canObject is set, the player is not a party and no screen is open; any other
     * press is discarded.
     */
    @SubscribeEvent public static void tick(ClientTickEvent.Post event) { while(OBJECT.consumeClick()) if(scene!=null&&str(scene,"kind").equals("objections")&&bool(scene,"canObject")&&!bool(scene,"party")&&remaining()>0&&Minecraft.getInstance().screen==null){JsonObject in=new JsonObject();in.addProperty("union",str(scene,"id"));MarriageNetwork.request("objection",in);} }
    /**
     * Clearing `phaseKey` makes the first scene after reconnecting count as a new phase.
     */
    @SubscribeEvent public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event){scene=null;phaseKey="";lastSecond=-1;}

    /**
     * When the overlay is disabled in preferences, only the objections phase still draws, so
     * objectors keep the prompt.
     */
    public static void render(GuiGraphics g,int width,int height){
        if(scene==null)return;Minecraft mc=Minecraft.getInstance();if(mc.player==null||mc.level==null||mc.options.hideGui)return;String kind=str(scene,"kind");
        boolean objections=kind.equals("objections"),married=kind.equals("married"),interrupted=kind.equals("suspended");if(!preferences().enabled&&!objections)return;
        // Visible time per kind: 60 s for objections, 6.5 s for married, 8 s for suspended and 4 s
        // otherwise. Objections also end as soon as `remaining()` reaches zero.
        double elapsed=(System.nanoTime()-phaseStarted)/1e9,duration=objections?60:married?6.5:interrupted?8:4;if(elapsed>duration||(objections&&remaining()<=0))return;
        // Rounds up, so 2.4 s left shows 3. The countdown sound therefore fires on 3, 2 and 1.
        if(objections){int sec=(int)Math.ceil(remaining());if(sec!=lastSecond){lastSecond=sec;if(sec<=3&&sec>0)sound("countdown");}}
        // Fades in over 0.35 s and out over the last 0.6 s. For example, married at 6.2 s gives
        // min(1, 0.3/0.6) = 0.5. Scale only shrinks the 512-wide scroll: a width of 300 gives
        // 278/512 ≈ 0.54.
        double alpha=Math.min(1,elapsed/.35)*Math.min(1,(duration-elapsed)/.6),scale=Math.min(1,(width-22)/512.0);int pw=512,ph=married?155:140,px=(int)((width-pw*scale)/2),py=Math.max(8,(int)(height*.075));
        // Slides down from 35 px above, easing quadratically over the first 0.5 s. `setColor`
        // carries the alpha into the blit and is reset right after it.
        g.pose().pushPose();g.pose().translate(px,py-Math.pow(1-Math.min(1,elapsed/.5),2)*35,0);g.pose().scale((float)scale,(float)scale,1);g.setColor(1,1,1,(float)alpha);
        g.blit(ResourceLocation.parse("prilavo:textures/gui/ceremony_scroll.png"),0,0,pw,ph,0,0,512,160,512,160);g.setColor(1,1,1,1);
        int color=interrupted?0xFF8C2948:MarriageTheme.WINE;var title=MarriageTheme.tr(objections?"hud.objections":married?"hud.married":interrupted?"hud.interrupted":"hud."+kind);
        var lines=mc.font.split(Component.literal(title.getString()),512-72);int yy=18;for(var line:lines){g.drawString(mc.font,line,(512-mc.font.width(line))/2,yy,color,false);yy+=12;}
        // The progress bar is 400 px wide, scaled by the share of time left. The duration is
        // floored at 1 to avoid dividing by zero, so 30 of 60 seconds fills 200 px.
        if(objections){String hint=bool(scene,"party")?MarriageTheme.tr("hud.party_hint").getString():MarriageTheme.tr("hud.press",OBJECT.getTranslatedKeyMessage()).getString();g.drawCenteredString(mc.font,hint,256,yy+7,MarriageTheme.INK);g.pose().pushPose();g.pose().translate(256,yy+31,0);g.pose().scale(2.2f,2.2f,1);g.drawString(mc.font,Integer.toString((int)Math.ceil(remaining())),-mc.font.width(Integer.toString((int)Math.ceil(remaining())))/2,0,MarriageTheme.WINE,false);g.pose().popPose();int fill=(int)(400*Math.min(1,remaining()/Math.max(1,number(scene,"duration"))));g.fill(56,ph-20,456,ph-17,0xFFBAA77E);g.fill(56,ph-20,56+fill,ph-17,MarriageTheme.GOLD);}
        else{String main=interrupted?MarriageTheme.tr("hud.objector",str(scene,"objector")).getString():str(scene,"a")+" & "+str(scene,"b");g.drawCenteredString(mc.font,mc.font.plainSubstrByWidth(main,445),256,yy+12,MarriageTheme.INK);if(married){double stamp=Math.min(1,Math.max(0,(elapsed-.6)/.65));g.pose().pushPose();g.pose().translate(256,yy+63,0);g.pose().scale((float)(stamp*1.35),(float)(stamp*1.35),1);MarriageTheme.rings(g,-26,-26,52);g.pose().popPose();g.drawCenteredString(mc.font,MarriageTheme.tr("hud.official"),256,ph-23,MarriageTheme.GREEN);}else if(interrupted)g.drawCenteredString(mc.font,MarriageTheme.tr("hud.discussion"),256,yy+34,MarriageTheme.MUTED);}
        // Seeding with the union id hash makes each particle draw the same speed, phase and x
        // every frame, so they rise steadily and wrap. For married, every third particle is a
        // five-pixel heart made of fills; the rest are 2x2 gold dots.
        if(!preferences().reduced){int count=married?30:12;var r=new Random(str(scene,"id").hashCode());for(int i=0;i<count;i++){double p=(elapsed*(.08+r.nextDouble()*.1)+r.nextDouble())%1;int xx=(int)(r.nextDouble()*512),y=(int)((1-p)*ph);if(married&&i%3==0){g.fill(xx,y,xx+2,y+2,0xFFE6A0B8);g.fill(xx+3,y,xx+5,y+2,0xFFE6A0B8);g.fill(xx,y+2,xx+5,y+3,0xFFE6A0B8);g.fill(xx+1,y+3,xx+4,y+4,0xFFE6A0B8);g.fill(xx+2,y+4,xx+3,y+5,0xFFE6A0B8);}else g.fill(xx,y,xx+2,y+2,MarriageTheme.GOLD);}}
        // Matches the `pushPose` before the scroll was drawn.
        g.pose().popPose();
    }

    /**
     * Reason dialog opened for the player who objected.
     */
    private static final class ObjectionScreen extends Screen {
        private final String union;private EditBox reason;ObjectionScreen(String union){super(MarriageTheme.tr("objection"));this.union=union;}
        /**
         * Centres a panel 150 tall and up to 490 wide. Send posts the union and its reason, capped
         * at 256 characters, then closes. Close sends nothing.
         */
        protected void init(){int w=Math.min(490,width-16),x=(width-w)/2,y=(height-150)/2;reason=new EditBox(font,x+16,y+63,w-32,20,MarriageTheme.tr("reason"));reason.setMaxLength(256);addRenderableWidget(reason);addRenderableWidget(MarriageTheme.button(x+16,y+109,Math.min(120,(w-40)/2),21,MarriageTheme.tr("send"),()->{JsonObject in=new JsonObject();in.addProperty("union",union);in.addProperty("reason",reason.getValue());MarriageNetwork.request("reason",in);onClose();}));addRenderableWidget(MarriageTheme.button(x+w-Math.min(120,(w-40)/2)-16,y+109,Math.min(120,(w-40)/2),21,MarriageTheme.tr("close"),this::onClose));}
        /**
         * The empty background leaves the world visible under the dim fill drawn in `render`.
         */
        public void renderBackground(GuiGraphics g,int mx,int my,float partial){} public boolean isPauseScreen(){return false;}
        /**
         * Repeats the geometry from `init` so the panel lines up with the widgets after a resize.
         */
        public void render(GuiGraphics g,int mx,int my,float partial){int w=Math.min(490,width-16),x=(width-w)/2,y=(height-150)/2;g.fill(0,0,width,height,0x901D1520);MarriageTheme.panel(g,x,y,w,150);g.drawString(font,title,x+16,y+16,0xFFFFEBC9,false);g.drawString(font,MarriageTheme.tr("reason_hint"),x+16,y+43,MarriageTheme.INK,false);super.render(g,mx,my,partial);}
    }

    @EventBusSubscriber(modid = "prilavo", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD) public static final class ModEvents {
        @SubscribeEvent public static void keys(RegisterKeyMappingsEvent event){event.register(OBJECT);}
        /**
         * Reads the GUI-scaled size each frame, so the overlay follows window resizes.
         */
        @SubscribeEvent public static void layers(RegisterGuiLayersEvent event){event.registerAboveAll(ResourceLocation.parse("prilavo:ceremony"),(g,delta)->{var window=Minecraft.getInstance().getWindow();MarriageClient.render(g,window.getGuiScaledWidth(),window.getGuiScaledHeight());});}
    }
}
