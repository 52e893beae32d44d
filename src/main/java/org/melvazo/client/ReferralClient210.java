/*
 * Adds an optional referral code to account creation and shows the player's referral link. install
 * puts a code field on tab 2 and adds an "Invite friends" tab, keeping both text fields as client
 * properties. wrap wraps the outgoing sender so that EMAIL_CREATE frames gain the stripped code as
 * a ninth field. receive fills the link field from EMAIL_ACCOUNT replies. When panel.linking is
 * set, install does nothing, so wrap forwards frames unchanged and receive has no effect.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.util.function.Consumer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.melvazo.net.Wire;

final class ReferralClient210 {
    static Consumer<Wire.Frame> wrap(AccountPanel57 panel,Consumer<Wire.Frame> send){
        return frame->{
            // The frame is rebuilt only when the code field exists and is not blank. Otherwise it
            // is forwarded unchanged.
            if(frame.op().equals("EMAIL_CREATE")&&panel.getClientProperty("referral210") instanceof JTextField code&&!code.getText().isBlank()){
                Object[] fields=new Object[9];
                // Expects at least eight fields. They are copied by position and the code is
                // appended after them.
                for(int i=0;i<8;i++)fields[i]=frame.at(i);
                fields[8]=code.getText().strip();
                send.accept(Wire.of("EMAIL_CREATE",fields));
            }else send.accept(frame);
        };
    }
    static void receive(AccountPanel57 panel,Wire.Frame frame){
        // A reply with three or more fields carries the link in field 2. Otherwise the field shows
        // a prompt to confirm the email.
        if(frame.op().equals("EMAIL_ACCOUNT")&&panel.getClientProperty("referral210.link") instanceof JTextField link)link.setText(frame.fields().size()>2?frame.at(2):"Confirm your email to receive a referral link.");
    }
    static void install(AccountPanel57 panel){
        if(panel.linking)return;
        // Expects tab 2 to be a JPanel whose layout accepts BorderLayout.NORTH.
        JPanel create=(JPanel)panel.tabs.getComponentAt(2);
        JPanel referral=new JPanel(new BorderLayout(8,4));JTextField code=new JTextField();
        code.getAccessibleContext().setAccessibleName("Referral code (optional)");
        referral.add(new JLabel("Referral code (optional)"),BorderLayout.WEST);referral.add(code);
        referral.add(new JLabel("New accounts only: enter your inviter’s code before creating your first character."),BorderLayout.SOUTH);
        create.add(referral,BorderLayout.NORTH);panel.putClientProperty("referral210",code);
        JPanel invite=new JPanel(new BorderLayout(8,8));
        JTextArea help=new JTextArea("Share your link with a new player from another household. When they verify their email and reach level 50, both accounts receive 50 ordinary Titanium. Shared connection information may require Head Admin review. Your reward goes to the first character alphabetically on your account.",5,45);
        help.setEditable(false);help.setLineWrap(true);help.setWrapStyleWord(true);help.setOpaque(false);invite.add(help,BorderLayout.NORTH);
        JTextField link=new JTextField("Sign in with a verified email to see your link.");
        link.setEditable(false);link.getAccessibleContext().setAccessibleName("Your referral link");
        invite.add(link,BorderLayout.CENTER);panel.putClientProperty("referral210.link",link);
        panel.tabs.addTab("Invite friends",invite);
    }
}
