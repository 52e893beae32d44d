/*
 * Keeps per-panel Pro visual state from PRO_VISUAL frames and paints it over the area above the
 * map, after the character style. frame stores art names and deadlines in a ProVisual176 held in a
 * weak map keyed by panel, and starts an 80 ms repaint timer while an arrival or celebration is
 * running. paint reads that state on each repaint and fetches images from the skin by a name built
 * from kind and art.
 */
package org.melvazo.client;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Timer;

import org.melvazo.net.Wire;

/** Paints the Pro estate, banner, celebration and arrival art around the classic map. */
final class ProVisual176 {
/** Paint overlay drawn after the character style. */
static void paint(ClientPanel c,Graphics2D g){
	org.melvazo.client.CharacterStyle217.paint(c,g); ProVisual176 v=ALL.get(c);
	// Nothing is drawn without stored state or when the client property proEffects176 is FALSE.
	if(v==null||Boolean.FALSE.equals(c.getClientProperty("proEffects176"))) return;
	// The area starts at x 184; width and height come from the panel's private metrics read by
	// reflection.
	int x=184,y=5,width=metric(c,"mapLeft")-190,height=metric(c,"topHeight")-7;
	if(width<1||height<1) return;
	ClassicSkin skin=(ClassicSkin)ProClient176.field(c,"skin");
	Graphics2D layer=(Graphics2D)g.create(); layer.clipRect(x,y,width,height);
	if(!v.estate.isEmpty()){
		Graphics2D outside=(Graphics2D)layer.create(); Area ring=new Area(new Rectangle(x,y,width,height));
		// The estate ring is the full area minus a centred 76%×72% rectangle, e.g. width 500
		// leaves a 60 px band on each side.
		ring.subtract(new Area(new Rectangle2D.Double(x+width*.12,y+height*.14,width*.76,height*.72)));
		outside.clip(ring); draw(skin,outside,"estate",v.estate,x,y,width,height,.9f); outside.dispose();
	}
	if(!v.banner.isEmpty()) draw(skin,layer,"banner",v.banner,x+44,y+12,34,78,1f);
	long now=System.currentTimeMillis();
	// A celebration takes precedence over an arrival. Alpha fades linearly over the last 700 ms,
	// e.g. 350 ms left gives .5 × .65.
	if(v.celebrationUntil>now&&!v.celebration.isEmpty()){
		float alpha=(float)Math.min(1,(v.celebrationUntil-now)/700.);
		draw(skin,layer,"celebration",v.celebration,x+width/8,y+height/8,width*3/4,height*3/4,.65f*alpha);
	}else if(v.arrivalUntil>now&&!v.arrival.isEmpty()){
		// The arrival art is a square at most 110 px, centred and 12 px above the bottom.
		int size=Math.min(110,height/3); float alpha=(float)Math.min(1,(v.arrivalUntil-now)/700.);
		draw(skin,layer,"arrival",v.arrival,x+(width-size)/2,y+height-size-12,size,size,.65f*alpha);
	}
	layer.dispose();
}
static void draw(ClassicSkin s,Graphics2D g,String kind,String art,int x,int y,int w,int h,float alpha){
	// A missing image is skipped silently.
	BufferedImage image=s.image("fx-pro176-"+kind+"-"+art+".png"); if(image==null) return;
	Graphics2D c=(Graphics2D)g.create(); c.setComposite(AlphaComposite.SrcOver.derive(alpha));
	c.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	c.drawImage(image,x,y,w,h,null); c.dispose();
}
static int metric(ClientPanel c,String method){
	// Any reflection failure becomes an IllegalStateException.
	try{ Method m=ClientPanel.class.getDeclaredMethod(method); m.setAccessible(true); return (int)m.invoke(c); }
	catch(ReflectiveOperationException e){ throw new IllegalStateException(e); }
}
/**
 * Static, so shared by all panels; the latest frame wins.
 */
static Set<String> regions=Set.of(); static boolean trail;
static final Map<ClientPanel,ProVisual176> ALL=new WeakHashMap<>();
String room="",arrival="",celebration="",estate="",banner="";long arrivalUntil,celebrationUntil;Timer timer;

/** Applies a server-authored visual frame. */
static boolean frame(ClientPanel c,Wire.Frame r){if(!r.op().equals("PRO_VISUAL"))return false;ProVisual176 v=ALL.computeIfAbsent(c,k->new ProVisual176());
	trail=Boolean.parseBoolean(r.at(0));
	// Field 6 is split on newlines, only when the frame has more than six fields.
	regions=r.fields().size()>6?Set.copyOf(Arrays.asList(r.at(6).split("\n"))):Set.of();
	Wire.Frame state = (Wire.Frame) ProClient176.field(c, "room");
	String location = state == null ? "" : state.at(0);
	// The 4-second arrival restarts only when the room's field 0 differs from the stored room.
	v.arrival=r.at(1);if(!location.equals(v.room)){v.room=location;v.arrivalUntil=System.currentTimeMillis()+4_000;}
	v.celebration=r.at(2);v.celebrationUntil=Long.parseLong(r.at(3));v.estate=r.at(4);v.banner=r.at(5);
	// Created once per state; it stops itself once both deadlines have passed.
	if(v.timer==null){WeakReference<ClientPanel> ref=new WeakReference<>(c);v.timer=new Timer(80,e->{ClientPanel p=ref.get();if(p!=null)p.repaint();if(p==null||System.currentTimeMillis()>Math.max(v.arrivalUntil,v.celebrationUntil))v.timer.stop();});}
	// Starts only while something is animating.
	if((!v.arrival.isEmpty()&&v.arrivalUntil>System.currentTimeMillis())||v.celebrationUntil>System.currentTimeMillis())v.timer.start();
	c.repaint();return true;}
}
