/*
 * Builds a clan management panel whose buttons send backslash-prefixed commands through the send
 * consumer. Every button made by button(), plus the storage and ranking buttons, is recorded in
 * permissions with the rank names allowed to use it. refresh() takes the clan info frame and
 * roster frames, enables each recorded button by the player's rank, and updates labels and the
 * roster table. wars() fills the diplomacy list. The shared member field is filled by selecting a
 * roster or recruit row and read by most member buttons. The constructor ends by swapping in the
 * Members, Wars, Land and Sieges tabs, so the message, recruit and treasury pages open only
 * through a dialog.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.melvazo.net.Wire;

final class ClassicClan extends JPanel {
	/**
	 * Entries line up by index with warRows.
	 */
	final JComboBox<String> diplomacy = new JComboBox<>();
	final List<Wire.Frame> warRows = new ArrayList<>();
	final ClassicSkin skin;
	final Consumer<String> send;
	final JTabbedPane tabs = new JTabbedPane();
	final JLabel memberTitle = new JLabel("Your clan");
	final JLabel memberCount = new JLabel("Select a member to manage their rank");
	final JLabel title = new JLabel();
	final JLabel treasury = new JLabel();
	final JLabel progress=new JLabel(),storage=new JLabel();
	final JTextArea motd = new JTextArea();
	final JTextField member = new JTextField(), gold = new JTextField(), platinum = new JTextField(),
			rival = new JTextField();
	final DefaultTableModel model = new DefaultTableModel(
			new String[]{"Name", "Rank", "Status", "Last online"}, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	final JTable roster = new JTable(model);
	/**
	 * An empty role set means any rank. When there is no clan, every recorded button is disabled.
	 */
	final Map<JButton, Set<String>> permissions = new HashMap<>();
	/**
	 * Immutable copy of the last roster; its indices match the table model rows.
	 */
	List<Wire.Frame> members = List.of();
	String self = "";
	/**
	 * The message area is overwritten only when the server's text changes, so a leader's unsent
	 * edits survive refreshes that repeat the same message.
	 */
	String lastMotd=null;

	ClassicClan(ClassicSkin skin, Consumer<String> send) {
		super(new BorderLayout());
		this.skin = skin;
		this.send = send;
		setPreferredSize(new Dimension(740, 540));

		JButton tournament = new JButton("Monthly Fortress War");
		// The literal is a single backslash followed by "fortress".
		tournament.addActionListener(ignored -> send.accept("\\fortress"));
		add(tournament, BorderLayout.SOUTH);

		JPanel clan = page();
		clan.setLayout(new BorderLayout(8, 8));
		JPanel heading = new JPanel(new GridLayout(0, 1, 2, 2));
		heading.setOpaque(false);
		heading.add(title);
		heading.add(progress);
		clan.add(heading, BorderLayout.NORTH);
		motd.setBackground(new Color(224, 224, 201));
		roster.setBackground(new Color(224, 224, 201));
		motd.setLineWrap(true);
		motd.setWrapStyleWord(true);
		clan.add(new JScrollPane(motd));
		clan.add(button("Set clan message", "clan_set_motd", motd::getText,
				Set.of("Leader")), BorderLayout.SOUTH);
		tabs.add("Clan", clan);

		JPanel membersPanel = page();
		membersPanel.setLayout(new BorderLayout(4, 4));
		roster.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		roster.setAutoCreateRowSorter(true);
		// The view index is converted because the sorter can reorder rows. The member field
		// receives field 0 of the frame, not the displayed name in field 1.
		roster.getSelectionModel().addListSelectionListener(ignored -> {
			int view = roster.getSelectedRow();
			if (view >= 0 && roster.convertRowIndexToModel(view) < members.size())
				member.setText(members.get(roster.convertRowIndexToModel(view)).at(0));
		});
		JScrollPane rosterScroll = new JScrollPane(roster);
		rosterScroll.setColumnHeaderView(roster.getTableHeader());
		membersPanel.add(rosterScroll);
		JPanel actions = new JPanel(new GridLayout(0, 3, 3, 3));
		actions.setOpaque(false);
		actions.add(member);
		actions.add(button("Invite player", "clan_add", member::getText, Set.of("Leader", "Deputy")));
		actions.add(button("Remove", "clan_kick", member::getText, Set.of("Leader", "Deputy")));
		// Officer, Private and Recruit are open to Leader and Deputy; Deputy, Demote deputy and
		// Transfer crown are for the Leader only.
		for (String[] command : new String[][]{{"Officer", "clan_set_chief"}, {"Private", "clan_set_ordinary"},
				{"Deputy", "clan_promote"}, {"Demote deputy", "clan_demote"}, {"Recruit", "clan_dismiss"},
				{"Transfer crown", "clan_set_leader"}})
			actions.add(button(command[0], command[1], member::getText,
					Set.of("clan_set_ordinary", "clan_set_chief", "clan_dismiss").contains(command[1])
							? Set.of("Leader", "Deputy")
							: Set.of("Leader")));
		actions.add(button("Silence (5 min)", "clan_ban", member::getText,
				Set.of("Leader", "Deputy", "Officer", "Advisor")));
		// Leaving reuses clan_kick with the player's own name; Leader is excluded from its roles.
		actions.add(button("Leave clan", "clan_kick", () -> self,
				Set.of("Deputy", "Officer", "Advisor", "Private", "Recruit")));
		JPanel memberHeader = new JPanel(new BorderLayout(16, 12));
		memberTitle.setFont(new Font("Georgia", Font.PLAIN, 25));
		memberTitle.setVerticalAlignment(SwingConstants.CENTER);
		memberTitle.setIcon(TitanTheme.crop(TitanTheme.art, 1047, 170, 76, 110, 76, 110));
		memberTitle.setIconTextGap(14);
		memberHeader.add(memberTitle);
		JPanel inviteControls = new JPanel(new BorderLayout(10, 8));
		inviteControls.setPreferredSize(new Dimension(220, 110));
		inviteControls.add(new JLabel("Invite player:"), BorderLayout.NORTH);
		// A Swing component has one parent, so this moves the field out of actions. The invite
		// button then becomes component 0 and is moved too, which keeps both out of the popup
		// menu.
		inviteControls.add(member);
		inviteControls.add((JButton) actions.getComponent(0), BorderLayout.SOUTH);
		memberHeader.add(inviteControls, BorderLayout.EAST);
		membersPanel.add(memberHeader, BorderLayout.NORTH);
		JButton roleActions = new JButton("Member actions…");
		roleActions.addActionListener(ignored -> {
			// The menu is rebuilt on every click so it mirrors the buttons' current enabled state,
			// and doClick runs the same listener and command.
			JPopupMenu menu = new JPopupMenu();
			for (Component component : actions.getComponents())
				if (component instanceof JButton source) {
					JMenuItem item = new JMenuItem(source.getText());
					item.setEnabled(source.isEnabled());
					item.addActionListener(click -> source.doClick());
					menu.add(item);
				}
			menu.show(roleActions, 0, roleActions.getHeight());
		});
		JPanel memberFooter = new JPanel(new BorderLayout(12, 12));
		memberFooter.add(memberCount);
		memberFooter.add(roleActions, BorderLayout.EAST);
		membersPanel.add(memberFooter, BorderLayout.SOUTH);
		tabs.add("Members", membersPanel);

		JPanel recruitsPanel = page();
		recruitsPanel.setLayout(new BorderLayout());
		// This table shares the roster model. The filter keeps rows whose Rank column is exactly
		// "Recruit".
		JTable recruits = new JTable(model);
		TableRowSorter<DefaultTableModel> recruitSorter = new TableRowSorter<>(model);
		recruitSorter.setRowFilter(RowFilter.regexFilter("^Recruit$", 1));
		recruits.setRowSorter(recruitSorter);
		recruits.getSelectionModel().addListSelectionListener(ignored -> {
			int view = recruits.getSelectedRow();
			if (view >= 0)
				member.setText(members.get(recruits.convertRowIndexToModel(view)).at(0));
		});
		recruitsPanel.add(new JScrollPane(recruits));
		recruitsPanel.add(button("Assign selected recruit as Private", "clan_set_ordinary", member::getText,
				Set.of("Leader")), BorderLayout.SOUTH);
		tabs.add("Recruits", recruitsPanel);

		JPanel funds = page();
		// Cells fill left to right, so the empty labels pad the second column.
		funds.setLayout(new GridLayout(0, 2, 6, 10));
		funds.add(treasury);
		funds.add(new JLabel());
		funds.add(new JLabel("Gold amount"));
		funds.add(gold);
		// Empty role sets leave the treasury buttons enabled for any rank whenever the player is
		// in a clan.
		funds.add(button("Deposit gold", "cb_deposit", gold::getText, Set.of()));
		funds.add(button("Withdraw gold", "cb_draw", gold::getText, Set.of()));
		funds.add(new JLabel("Titanium amount"));
		funds.add(platinum);
		funds.add(button("Deposit Titanium", "cb_titanium_deposit", platinum::getText, Set.of()));
		funds.add(button("Withdraw Titanium", "cb_titanium_draw", platinum::getText, Set.of()));
		funds.add(storage);
		funds.add(new JLabel());
		for (String[] entry : new String[][]{{"Extend storage (30 Titanium)", "cb_inncheck"},
				{"Upgrade storage", "cb_innup"}, {"Cancel renewal", "cb_inncancel"},
				{"Clan rankings", "clan_ranking"}}) {
			JButton source = new JButton(entry[0]);
			source.addActionListener(ignored -> send.accept("\\" + entry[1]));
			// These commands send no argument. Rankings are open to all ranks; the storage
			// commands are for the Leader only.
			permissions.put(source, entry[1].equals("clan_ranking") ? Set.of() : Set.of("Leader"));
			funds.add(source);
		}
		tabs.add("Treasury", funds);

		JPanel wars = page();
		wars.setLayout(new GridLayout(0, 2, 5, 10));
		wars.add(new JLabel("Other clan name"));
		wars.add(rival);
		wars.add(new JLabel("Challenges and active wars"));
		wars.add(diplomacy);
		// Adding items in wars() can change the selection and fire this listener, which overwrites
		// rival; wars() saves and restores it for that reason.
		diplomacy.addActionListener(ignored -> {
			int selected = diplomacy.getSelectedIndex();
			if (selected >= 0 && selected < warRows.size())
				rival.setText(warRows.get(selected).at(0));
		});
		for (String[] entry : new String[][]{{"Declare war", "startwar"}, {"Accept war", "acceptwar"},
				{"Decline war", "declinewar"}, {"Offer ceasefire", "ceasefire"},
				{"Accept ceasefire", "acceptcease"}, {"Decline ceasefire", "declinecease"},
				{"Stop war", "stopwar"}})
			wars.add(button(entry[0], entry[1], rival::getText, Set.of("Leader", "Deputy")));
		JButton refresh = new JButton("List wars");
		refresh.addActionListener(ignored -> send.accept("\\clan_war_list"));
		wars.add(refresh);
		tabs.add("Wars", wars);
		tabs.setSelectedIndex(1);
		roster.setRowHeight(32);
		roster.setFont(new Font("Dialog", Font.PLAIN, 13));
		
		JPanel land = page();
land.setLayout(new GridLayout(0, 1, 10, 12));

for (String[] entry : new String[][]{
    {"Enter clan estate", "estate_enter"},
    {"Return to the world", "estate_leave"}
}) {
    JButton source = new JButton(entry[0]);
    source.addActionListener(ignored -> send.accept("\\" + entry[1]));
    land.add(source);
}

// Each click creates a new tabbed pane and moves the three pages into it.
JButton advanced = new JButton("Clan message, recruits and treasury…");
advanced.addActionListener(ignored -> {
    JTabbedPane governance = new JTabbedPane();
    governance.add("Clan message", clan);
    governance.add("Recruits", recruitsPanel);
    governance.add("Treasury", funds);
    JOptionPane.showMessageDialog(this, governance, "Clan administration", JOptionPane.PLAIN_MESSAGE);
});
memberFooter.add(advanced, BorderLayout.WEST);
// This replaces the tabs built above with the final set.
tabs.removeAll();
tabs.add("Members", membersPanel);
tabs.add("Wars",wars);
tabs.add("Land",land);
		tabs.add("Sieges", new ClanSieges(send));
		add(tabs);
	}

	/**
	 * Rebuilds only when the list differs by Frame equality, so the list is not reset on every
	 * poll.
	 */
	void wars(List<Wire.Frame> battles) {
		if (warRows.equals(battles)) return;
		String selectedRival = rival.getText();
		warRows.clear();
		warRows.addAll(battles);
		diplomacy.removeAllItems();
		for (Wire.Frame battle : battles)
			diplomacy.addItem(battle.at(0) + " — " + battle.at(1));
		if (!selectedRival.isBlank()) rival.setText(selectedRival);
	}

	/**
	 * Each page gets the light background and a themed frame drawn over the normal painting.
	 */
	JPanel page() {
		JPanel value = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				TitanTheme.frame(g, 0, 0, getWidth(), getHeight());
			}
		};
		value.setBackground(new Color(224, 224, 201));
		value.setBorder(BorderFactory.createEmptyBorder(30, 20, 20, 20));
		return value;
	}

	/**
	 * The argument is read when clicked, so it uses the field's current text: clan_kick with "Bob"
	 * sends a backslash, "clan_kick", a space, then quotedArgument("Bob").
	 */
	JButton button(String label, String command, Supplier<String> argument, Set<String> roles) {
		JButton source = new JButton(label);
		source.setFont(new Font("Arial", Font.PLAIN, 11));
		source.addActionListener(
				ignored -> send.accept("\\" + command + " " + ClientPanel.quotedArgument(argument.get())));
		permissions.put(source, roles);
		return source;
	}

	/**
	 * Info fields: 1 clan name, 2 own rank, 3 message, 4 gold, 5 titanium, 6 level, 7 XP, 8 member
	 * cap, 9 officer cap, 10 storage text, 11 and 12 images. Roster fields: 0 identifier, 1 name,
	 * 2 rank, 3 online flag.
	 */
	void refresh(Wire.Frame info, List<Wire.Frame> roster, String character) {
		self = character;
		if (info == null) {
			title.setText("No clan");
			permissions.keySet().forEach(source -> source.setEnabled(false));
			return;
		}
		// Fields 11 and 12 are read only when present; field 12 is preferred unless it is empty.
		if (info.fields().size()>12) {
			var img=skin.image(!info.at(12).isEmpty()?info.at(12):info.at(11));
			title.setIcon(img==null?null:new ImageIcon(img));
		}
		title.setText(info.at(1)+" — "+info.at(2));
		memberTitle.setText(info.at(1));
		memberCount.setText("Members: "+roster.size()+" · Your rank: "+info.at(2));
		// Falls back to the default crest art when the clan has no image.
		memberTitle.setIcon(title.getIcon()==null?TitanTheme.crop(TitanTheme.art,1047,170,76,110,76,110):title.getIcon());
		treasury.setText("Gold: " + info.at(4) + "   Titanium: " + info.at(5));
		// Recruits don't count toward the member cap. Ranks Leader, Officer and Recruit with caps
		// 20 and 3 give "Members: 2/20 | Officers: 1/3".
		if (info.fields().size()>10) {
			progress.setText("Level "+info.at(6)+" | XP "+info.at(7)+" | Members: "+
				roster.stream().filter(member->!member.at(2).equals("Recruit")).count()+"/"+info.at(8)+
				" | Officers: "+roster.stream().filter(member->member.at(2).equals("Officer")||
				member.at(2).equals("Advisor")).count()+"/"+info.at(9));
			storage.setText("Storage details");
			storage.setToolTipText(info.at(10));
		}
		// Only a Leader can edit the message, matching the role set of the Set clan message
		// button.
		motd.setEditable(info.at(2).equals("Leader"));
if(!Objects.equals(lastMotd,info.at(3))){lastMotd=info.at(3);motd.setText(lastMotd);}
		permissions.forEach(
				(source, roles) -> source.setEnabled(roles.isEmpty() || roles.contains(info.at(2))));
		// Clearing and refilling the model can disturb the selection and the member field, so the
		// typed or selected name is saved and restored.
		if (!members.equals(roster)) {
			String selected = member.getText();
			members = List.copyOf(roster);
			model.setRowCount(0);
			for (Wire.Frame value : members)
				model.addRow(new Object[]{value.at(1), value.at(2),
						Boolean.parseBoolean(value.at(3)) ? "● Online" : "● Offline",
						Boolean.parseBoolean(value.at(3)) ? "Now" : "—"});
			member.setText(selected);
		}
	}
}
