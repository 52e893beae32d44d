/*
 * Builds the clan section of the membership page. It shows either a load error with a Retry
 * button, a notice when the clan lacks a qualifying membership, or the clan's notice and event.
 * When field 1 is true, it adds editing fields and buttons, each sending its value through send.
 */
package org.melvazo.client;

import java.awt.Dimension;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.melvazo.net.Wire;

final class MembershipClanView194 {
    /**
     * The value is encoded as unpadded URL-safe Base64 of its UTF-8 bytes. An empty value is
     * replaced by a single space so the payload is never empty.
     */
    static void send(Emporium178 e,String kind,String value){e.request("memberships clan "+kind+" "+java.util.Base64.getUrlEncoder().withoutPadding().encodeToString((value.isEmpty()?" ":value).getBytes(java.nio.charset.StandardCharsets.UTF_8)));}
    static JTextField input(JPanel page,String label,String value){page.add(MembershipView194.text(label));JTextField field=new JTextField(value);field.setMaximumSize(new Dimension(600,36));page.add(field);return field;}
    static void draw(Emporium178 e,JPanel page,Wire.Frame clan){if(!MembershipView194.state(e).clanError.isBlank()){page.add(MembershipView194.text(MembershipView194.state(e).clanError));page.add(EmporiumArt178.button("Retry",()->e.request("memberships")));return;}if(clan==null){page.add(MembershipView194.text("Your clan needs an active Clan Herald or Clan Patron membership."));return;}
        page.add(MembershipView194.text(clan.at(0)+"\n"+(clan.at(2).isBlank()?"No clan notice.":clan.at(2))+"\n"+(clan.at(3).isBlank()?"No upcoming clan event.":clan.at(4)+" — "+clan.at(3)))); if(!Boolean.parseBoolean(clan.at(1)))return;
        // An event is sent as the stripped time, a pipe, then the title. Clear event sends a
        // single space.
        JTextField note=input(page,"Clan notice (up to 500 characters)",clan.at(2));page.add(EmporiumArt178.button("Save notice",()->send(e,"notice",note.getText())));JTextField time=input(page,"Event time in UTC — for example 2026-12-01T20:00:00Z",clan.at(3));JTextField title=input(page,"Event title (up to 100 characters)",clan.at(4));page.add(EmporiumArt178.button("Schedule event",()->send(e,"event",time.getText().strip()+"|"+title.getText())));page.add(EmporiumArt178.button("Clear event",()->send(e,"clear"," ")));
        // The estate selector appears only when field 7 is true. A blank saved theme selects none,
        // and a null selection is sent as none.
        for(String kind:Boolean.parseBoolean(clan.at(7))?new String[]{"banner","estate"}:new String[]{"banner"}){page.add(MembershipView194.text(kind.equals("banner")?"Decorative clan banner":"Estate decoration"));JComboBox<String> box=new JComboBox<>(new String[]{"none","eclipse","frostbound","infernal","celestial"});box.setMaximumSize(new Dimension(500,36));String current=clan.at(kind.equals("banner")?5:6);box.setSelectedItem(current.isBlank()?"none":current);page.add(box);page.add(EmporiumArt178.button("Set "+kind+" theme",()->send(e,kind,Objects.toString(box.getSelectedItem(),"none"))));}
        page.add(MembershipView194.text("Choose none to use your permanent appearance. Membership decor expires with membership; purchased permanent decor stays intact."));}
}
