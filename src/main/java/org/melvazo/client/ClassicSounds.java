/*
 * Plays named WAV effects. play() drops a request when sound is disabled, the volume is zero, the
 * name is not whitelisted or the display is headless, and also when the same name played less than
 * half a second earlier. It then hands loading to one daemon worker whose queue holds eight tasks
 * and silently discards overflow. Running clips are tracked in a shared set, capped at four, and
 * closed when they stop or when stop() is called. eventSound() maps game message text to one of
 * the whitelisted names.
 */
package org.melvazo.client;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

/** Plays WAV effects through one bounded daemon audio worker with rate limiting. */
final class ClassicSounds {
    /**
     * Every name eventSound can return is in this set; its empty-string result is not, so play
     * ignores it.
     */
    static final Set<String> NAMES = Set.of("combat","died","disconnect","enemy_out","equip_item","error","get_item","guild","lab_fail","lab_success","level_up","private_message","rest","send_message","trade","use_potion","win","event_notice","quest_complete","teleport","buff","mount","reward");
    /**
     * The single worker loads clips one at a time. DiscardPolicy drops tasks beyond the eight
     * queued without an error, and the daemon thread does not keep the JVM alive.
     */
    private static final ThreadPoolExecutor AUDIO=new ThreadPoolExecutor(1,1,20,TimeUnit.SECONDS,new ArrayBlockingQueue<>(8),r->{Thread t=new Thread(r,"titanswords-sounds");t.setDaemon(true);return t;},new ThreadPoolExecutor.DiscardPolicy());
    /**
     * active is a concurrent set because the line listener removes clips while stop() or the
     * worker may be iterating over it. last is guarded by its own lock.
     */
    private final Path root; private final Set<Clip> active=ConcurrentHashMap.newKeySet(); private final Map<String,Long> last=new HashMap<>(); volatile boolean enabled=true; volatile int volume=45;
    ClassicSounds(Path base){root=base.resolve("assets/sounds");}
    void stop(){for(Clip clip:active){clip.stop();clip.close();}active.clear();}
    /**
     * The throttle is per name, so two "trade" calls 0.3 s apart play once, while "trade" and
     * "win" together both play.
     */
    void play(String name){if(!enabled||volume<=0||!NAMES.contains(name)||GraphicsEnvironment.isHeadless())return;long now=System.nanoTime();synchronized(last){if(now-last.getOrDefault(name,0L)<500_000_000L)return;last.put(name,now);}
        // The 4-clip cap is checked again on the worker. Gain is 20*log10(volume/100), clamped to
        // the control's range; for example, volume 45 gives about -6.9 dB. On any failure the clip
        // is closed and the sound is silently skipped.
        AUDIO.execute(()->{if(!enabled||active.size()>=4)return;Clip clip=null;try(AudioInputStream stream=AudioSystem.getAudioInputStream(new ByteArrayInputStream(AssetStore101.readBytes(root.resolve(name+".wav"))))){clip=AudioSystem.getClip();clip.open(stream);Clip ready=clip;if(clip.isControlSupported(FloatControl.Type.MASTER_GAIN)){FloatControl control=(FloatControl)clip.getControl(FloatControl.Type.MASTER_GAIN);float decibels=(float)(20d*Math.log10(Math.max(1,volume)/100d));control.setValue(Math.max(control.getMinimum(),Math.min(control.getMaximum(),decibels)));}clip.addLineListener(event->{if(event.getType()==LineEvent.Type.STOP){active.remove(ready);ready.close();}});active.add(clip);clip.start();}catch(Exception error){if(clip!=null){active.remove(clip);clip.close();}}});
    }

    /**
     * Checks run in order and the first match wins. The early checks compare lowercased text,
     * while the later ones match the original message case-sensitively. With no match it returns
     * "".
     */
    static String eventSound(String message){String text=message.toLowerCase(Locale.ROOT);
        if(text.contains("quest completed")||text.contains("quest complete:"))return"quest_complete";if(text.startsWith("teleported")||text.startsWith("you teleport"))return"teleport";if(text.startsWith("daily reward day ")||text.startsWith("reward received"))return"reward";if(text.startsWith("your new mount is ready")||text.startsWith("mount preference saved")||text.startsWith("enhanced mount feed added")||text.startsWith("mounted ")||text.startsWith("you mount"))return"mount";if(text.startsWith("sold ")||text.startsWith("trade completed"))return"trade";if(text.startsWith("brewing failed"))return"lab_fail";if(message.startsWith("Equipped ")||message.equals("Equipment removed."))return"equip_item";if(message.startsWith("You died")||message.startsWith("You returned to the star"))return"died";if(message.startsWith("Victory:"))return"win";if(message.startsWith("Created "))return"lab_success";if(message.startsWith("You engage ")||message.endsWith(" attacks you."))return"combat";if(message.startsWith("Bought ")||message.startsWith("You receive ")||message.startsWith("Picked up "))return"get_item";if(text.endsWith("daily potion consumed.")||text.contains(" applied to "))return"buff";if(message.startsWith("You use ")||message.startsWith("You restore all "))return"use_potion";if(message.contains(" leaves "))return"enemy_out";if(message.contains("lesson completed")||message.contains("Lesson learned"))return"guild";return"";
    }
}
