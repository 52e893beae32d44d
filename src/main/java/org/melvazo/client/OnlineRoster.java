/*
 * Restyles the online players panel and draws its rows. install swaps in a title bar holding the
 * player count and search field, and it takes over cell rendering. filter rebuilds the model from
 * the stored roster, puts players with a non-blank field 5 first and keeps the current selection
 * where it survives. refresh stores the open groups and group leader as client properties, which
 * row reads back when it decides on leader icons. Each row is built from fixed-width icon slots, a
 * name label, a tag and role, faction and status icons.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.melvazo.net.Wire;

/** Dark roster layout and row rendering for the online players panel. */
final class OnlineRoster {
    private static final Color BACK = new Color(0x15131A), ALT = new Color(0x1A181F), SELECTED = new Color(0x373043), TEXT = new Color(0xF2E9D6), MUTED = new Color(0xC1B6AB);

    static void install(OnlinePlayers panel) {
        // Removes the top bar built by the OnlinePlayers constructor so the new one can take the
        // NORTH slot. The panel's playerCount and search components are moved into the new bar.
        panel.remove(((BorderLayout) panel.getLayout()).getLayoutComponent(BorderLayout.NORTH));
        JPanel top = new JPanel(new BorderLayout(8, 6)); top.setBackground(BACK);
        JLabel title = new JLabel("Online players"); title.setFont(new Font("Georgia", Font.BOLD, 23)); title.setForeground(TEXT);
        top.add(title, BorderLayout.WEST); top.add(panel.playerCount, BorderLayout.EAST);
        JPanel search = new JPanel(new BorderLayout(8, 0)); search.setOpaque(false);
        JLabel label = new JLabel("Search"); label.setLabelFor(panel.search); search.add(label, BorderLayout.WEST); search.add(panel.search, BorderLayout.CENTER);
        top.add(search, BorderLayout.SOUTH);
        top.setBorder(BorderFactory.createEmptyBorder(2, 0, 8, 0)); panel.add(top, BorderLayout.NORTH);
        panel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        // The new renderer gets the row index so it can alternate backgrounds and place the group
        // rule.
        panel.list.setFixedCellHeight(22); panel.list.setBackground(BACK); panel.list.setCellRenderer((l, p, i, s, f) -> row(panel, p, i, s));
    }

    static void refresh(OnlinePlayers panel, List<Wire.Frame> rows, Set<String> groups, String buddy) {
        // The properties are set before refresh because rendering reads them. If only groups or
        // leader change, refresh returns early on the equal roster, so the list is repainted to
        // render the rows with the new values.
        panel.putClientProperty("openGroups", groups); panel.putClientProperty("groupLeader", buddy); panel.refresh(rows); panel.list.repaint();
    }

    static void filter(OnlinePlayers panel) {
        // The selection is captured before the model is cleared, and the query is stripped and
        // lower-cased for a case-insensitive substring match.
        Wire.Frame selected = panel.list.getSelectedValue(); String query = panel.search.getText().strip().toLowerCase(Locale.ROOT);
        // Sorting on isBlank puts false first, so players with a non-blank field 5 come before the
        // rest. Within each group, names are ordered case-insensitively.
        panel.model.clear(); panel.players.stream().filter(p -> p.at(0).toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparing((Wire.Frame p) -> OnlinePlayers.at(p, 5).isBlank()).thenComparing(p -> p.at(0), String.CASE_INSENSITIVE_ORDER)).forEach(panel.model::addElement);
        // With a query the count reads like 3 of 20 online; without one it reads 20 online.
        panel.playerCount.setText((query.isEmpty() ? "" : panel.model.size() + " of ") + panel.players.size() + " online");
        // Reselects the first row whose name matches, because the frame objects can differ after a
        // refresh.
        if (selected != null) for (int i = 0; i < panel.model.size(); i++) if (panel.model.get(i).at(0).equals(selected.at(0))) { panel.list.setSelectedIndex(i); break; }
    }

    /**
     * Each slot has a fixed width, so columns line up even when the key is empty and no icon is
     * added.
     */
    private static void slot(OnlinePlayers panel, JPanel row, String key, int iconSize, int width, String tip) { JPanel slot=new JPanel(new GridBagLayout()); slot.setOpaque(false); slot.setPreferredSize(new Dimension(width,20)); if(!key.isEmpty())panel.icon(slot,key,iconSize); slot.setToolTipText(tip); row.add(slot); }
    private static JPanel row(OnlinePlayers panel, Wire.Frame player, int index, boolean selected) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        row.setBackground(selected ? SELECTED : index % 2 == 0 ? BACK : ALT);
        // Draws a rule below the last player with a non-blank field 5 when the next row has a
        // blank one, which separates the two sorted groups. The index checks keep index+1 inside
        // the model.
        boolean ruleBelow=!OnlinePlayers.at(player,5).isBlank()&&index+1<panel.model.size()&&index>=0&&OnlinePlayers.at(panel.model.get(index+1),5).isBlank();
        // The left border is always 2 pixels. When the row is neither selected nor ruled, the
        // border takes the row background colour and does not show.
        row.setBorder(BorderFactory.createMatteBorder(0,2,ruleBelow?1:0,0,selected?new Color(0xC39BDD):ruleBelow?new Color(0x4D424A):row.getBackground()));
        String organisation = OnlinePlayers.at(player,6), organisationRank = OnlinePlayers.at(player,7), membershipLevel = OnlinePlayers.at(player,12);
        // A non-empty field 12 names the picture directly; otherwise a clan picture key is built
        // from the organisation name. With neither, the slot stays empty.
        String organisationPicture=membershipLevel.isEmpty()&&!organisation.isEmpty()?"clan-"+organisation+".png":membershipLevel;
        // Recruits get a much smaller icon, 5 instead of 18.
        slot(panel,row,organisationPicture,organisationRank.equalsIgnoreCase("Recruit")?5:18,20,organisation);
        String rankPicture=switch(organisationRank.toLowerCase(Locale.ROOT)){case "leader"->"ClanLeader.Picture";case "deputy"->"ClanConsule2.Picture";case "officer","advisor"->"ClanConsule.Picture";default->"";};
        slot(panel,row,rankPicture,19,22,organisationRank);
        String name = player.at(0), faction = OnlinePlayers.at(player,3), factionRank = OnlinePlayers.at(player,4);
        boolean controlledFaction = Set.of("Sun","Moon","Order","Chaos").contains(faction);
        // The tag holds field 1 and, for the four listed factions with a rank that is neither
        // blank nor 0, a slash and the rank: field 1 of 40 with rank 3 gives [40/3].
        String suffix = "[" + OnlinePlayers.at(player,1) + (controlledFaction && !factionRank.isBlank() && !factionRank.equals("0") ? "/" + factionRank : "") + "]";
        JLabel label = new JLabel(name + " " + suffix); label.setFont(new Font(Font.DIALOG, Font.BOLD, 13)); label.setForeground(Boolean.parseBoolean(OnlinePlayers.at(player, 13)) ? new Color(0xFF4B4B) : TEXT);
        // The label still carries name and tag when PublicStyle223.row is applied. Afterwards it
        // is cut to the bare name and the tag is added as its own label in the muted colour.
        row.add(label); PublicStyle223.row(row, player);
        label.setText(name); JLabel tag = new JLabel(suffix); tag.setForeground(MUTED); row.add(tag);
        String server = OnlinePlayers.at(player, 5);
        // Field 5 is split on commas. ADMIN is skipped when the same field also contains
        // HEAD_ADMIN, so only one admin icon shows. Roles with no artwork add nothing.
        for (String role: server.split(",\\s*")) if (!role.equals("ADMIN") || !server.contains("HEAD_ADMIN")) { String picture = RoleArtwork.icon(role); if (picture!=null && !picture.isEmpty()) panel.icon(row, picture, 19); }
        if (controlledFaction) panel.icon(row, "User" + faction + ".Picture", 19);
        // The leader icon shows for the stored group leader and for any name in the open-groups
        // set.
        Object opened = panel.getClientProperty("openGroups"); if (name.equals(panel.getClientProperty("groupLeader")) || opened instanceof Set<?> set && set.contains(name)) panel.icon(row, "LeaderIcon.Picture", 19);
        if (Boolean.parseBoolean(OnlinePlayers.at(player,10))) { JLabel villain=new JLabel("?"); villain.getAccessibleContext().setAccessibleName("Criminal"); row.add(villain); }
        if (Boolean.parseBoolean(OnlinePlayers.at(player,11))) { JLabel muted=new JLabel(new MutedIcon193()); muted.getAccessibleContext().setAccessibleName("Muted"); row.add(muted); }
        return row;
    }
}
