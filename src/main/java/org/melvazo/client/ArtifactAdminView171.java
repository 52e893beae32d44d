/*
 * Adds two head-admin staff commands, for granting and for transferring personal artifacts, and
 * builds their inline forms. commands extends the command table, and open claims only those two
 * ops. For a grant, open builds a recipient and reason form around a reconfigured ArtifactShop;
 * for a transfer, it uses owner and serial fields instead. Each confirmed action goes through
 * tools.sender as a backslash-prefixed command with quoted arguments.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.melvazo.shared.ArtifactFormula;

final class ArtifactAdminView171 {
    /**
     * Rows are role, op and label; the two new rows are appended after the given ones before
     * ProStaff176.commands processes the table.
     */
    static String[][] commands(String[][] rows){var list=new ArrayList<>(Arrays.asList(rows)); list.add(new String[]{"Head Admin","owner_art_grant","Grant personal artifact"}); list.add(new String[]{"Head Admin","owner_art_transfer","Transfer personal artifact"}); return ProStaff176.commands(list.toArray(String[][]::new));}
    /**
     * Returns false for other ops so other handlers can take them.
     */
    static boolean open(StaffTools tools,String[] command){var op=command[1]; if(!op.equals("owner_art_grant")&&!op.equals("owner_art_transfer"))return false;
        // The recipient is prefilled from the staff target, and the audit reason must be at least
        // three characters after stripping.
        var root=new JPanel(new BorderLayout(10,10)); var form=new JPanel(new GridLayout(0,2,8,8)); var to=new JTextField(tools.target.getText()); var reason=new JTextField(); var name=new JTextField("Granted artifact"); form.add(new JLabel("Recipient character")); form.add(to); form.add(new JLabel("Audit reason")); form.add(reason); root.add(form,BorderLayout.NORTH);
        // For a grant, the shop's type list is replaced, its level is set to 380, and its bottom
        // row is swapped for one holding only the relabelled buy button. Preview is deferred with
        // invokeLater so it runs after the current event's other listeners; a spell that fails to
        // parse is dropped without a message. A transfer needs all four fields and sends owner,
        // recipient, item and reason in that order.
        if(op.equals("owner_art_grant")){form.add(new JLabel("Artifact name")); form.add(name); var shop=new ArtifactShop(540,spell->{if(to.getText().isBlank()||reason.getText().strip().length()<3)tools.result.setText("Enter a recipient and audit reason."); else{var spec=ArtifactFormula.parse(spell); if(spec==null)return; if(JOptionPane.showConfirmDialog(tools,spec.name()+"\n"+ArtifactFormula.description(ArtifactFormula.calculate(spec))+"\nPermanent personal artifact for "+to.getText()+". No Titanium charged.","Confirm artifact grant",JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION)tools.sender.accept("\\owner_art_grant "+q(to)+" "+ClientPanel.quotedArgument(spell)+" "+q(name)+" "+q(reason));} }); shop.type.removeAllItems(); for(var artifactType:ArtifactFormula.TYPES)shop.type.addItem(artifactType); shop.level.setSelectedItem(380); shop.defaults(); shop.remove(((BorderLayout)shop.getLayout()).getLayoutComponent(BorderLayout.SOUTH)); var grantButtonRow=new JPanel(); grantButtonRow.add(shop.buy); shop.add(grantButtonRow,BorderLayout.SOUTH); shop.buy.setText("Grant artifact..."); for(var changer:List.of(shop.type,shop.level,shop.grade,shop.stat[0],shop.stat[1],shop.stat[2],shop.stat[3])) changer.addActionListener(ev->SwingUtilities.invokeLater(()->preview(shop))); preview(shop); root.add(shop,BorderLayout.CENTER);} else {var from=new JTextField(tools.target.getText()); var item=new JTextField(); form.add(new JLabel("Current owner")); form.add(from); form.add(new JLabel("Artifact serial or exact item ID")); form.add(item); var note=new JTextArea("Use Inspect inventory / artifacts to find the artifact's serial.\nThe artifact must be in its owner's bag (equipped is allowed).\nLevel, modifier, essence, runes, artwork and condition are retained.\nBoth characters must be out of combat."); note.setEditable(false); root.add(note,BorderLayout.CENTER); var act=new JButton("Transfer ownership..."); act.addActionListener(e->{if(from.getText().isBlank()||to.getText().isBlank()||item.getText().isBlank()||reason.getText().strip().length()<3)tools.result.setText("Complete all fields."); else if(JOptionPane.showConfirmDialog(tools,"Transfer "+item.getText()+" from "+from.getText()+" to "+to.getText()+"?","Confirm ownership transfer",JOptionPane.OK_CANCEL_OPTION)==JOptionPane.OK_OPTION)tools.sender.accept("\\owner_art_transfer "+q(from)+" "+q(to)+" "+q(item)+" "+q(reason));}); root.add(act,BorderLayout.SOUTH);} tools.inline(command[2],root); StaffStyle130.tone(root); return true;}
    /**
     * Does nothing until the shop has a selection; each "; " in the description becomes a line
     * break.
     */
    static void preview(ArtifactShop shop){if(shop.selected!=null)shop.preview.setText(shop.selected.name()+"\n\n"+ArtifactFormula.description(ArtifactFormula.calculate(shop.selected)).replace("; ","\n")+"\n\nPermanent personal artifact. No Titanium charged.");}
    /**
     * Strips before quoting, so surrounding spaces never reach the command; the grant's spell
     * argument is quoted without stripping.
     */
    static String q(JTextField field){return ClientPanel.quotedArgument(field.getText().strip());}
}
