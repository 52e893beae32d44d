/*
 * Builds the staff tools navigation around role tabs: it splits the access string into role tabs,
 * maps each tool page to a tab, and rebuilds a left-hand menu of page buttons whenever the tab or
 * the search text changes. The constructor takes over the tools window's header and sidebar, moves
 * command buttons whose role differs from their page onto per-role command pages, and registers
 * itself on the tools component under "workspace207" so static hooks such as changed and shown can
 * find it. It also holds static helpers that strip reason prompts from owner forms and dialogs,
 * size form fields and build the player details card and role and case editors.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/** Role tabs, tool search and role-based placement of staff tool pages. */
final class StaffWorkspace207 {
    /**
     * Tab titles; they are also the values stored in LOCATIONS and the strings location compares
     * against.
     */
    static final String W="My workspace", H="Head Administrator", A="Administrator", HM="Head Moderator", M="Moderator", D="Dealer", P="Pastor";
    /**
     * Section name to tab title, filled once by the static block below; sections missing here fall
     * back to My workspace.
     */
    static final Map<String,String> LOCATIONS=new LinkedHashMap<>();
    /**
     * A later put for the same section name replaces the earlier tab.
     */
    static void put(String role,String... names){for(String name:names)LOCATIONS.put(name,role);}
    static{ put(H,"Sales & bonuses","Clan Lands","Payment history","Clan administration","Account recovery","Content editor","Payment review","Item catalogue","Owner controls");
        put(A,"Clans & estates","Events","Account tools","Items & grants","Player progression","Shop management","Currency adjustments","Travel","Staff personal tools","Diagnostics","Command inventory","Staff & permissions","Security review","Administration commands");
        put(HM,"Iron Reckoning","Moderator appointments");
        put(M,"Moderation","Moderation commands");
        put(D,"Service requests","Artwork review","Artwork workshop","Dealer credits");
        put(P,"Services","Staff services","Certificate approvals","Ceremony commands"); }
    /**
     * Splits on commas with optional following whitespace, so "ADMIN, PASTOR" gives
     * {"ADMIN","PASTOR"}.
     */
    static Set<String> access(String value){return new HashSet<>(Arrays.asList(value.split(",\\s*")));}
    /**
     * A blank value, or one that splits to nothing, yields no tabs at all; otherwise My workspace
     * always comes first.
     */
    static List<String> roles(String value){Set<String> a=access(value);List<String> result=new ArrayList<>();if(a.isEmpty()||value.isBlank()){return result;}result.add(W);
        // Higher ranks imply lower ones: an admin also gets every tab below, and a head moderator
        // also gets Moderator.
        boolean admin=a.contains("HEAD_ADMIN")||a.contains("ADMIN"),mod=admin||a.contains("HEAD_MODERATOR");
        // Tabs are added in a fixed rank order, so "ADMIN, PASTOR" gives My workspace,
        // Administrator, Head Moderator, Moderator, Dealer, Pastor, while "MODERATOR" gives only
        // My workspace and Moderator.
        if(a.contains("HEAD_ADMIN"))result.add(H);if(admin)result.add(A);if(mod)result.add(HM);if(mod||a.contains("MODERATOR"))result.add(M);if(admin||a.contains("DEALER"))result.add(D);if(admin||a.contains("PASTOR"))result.add(P);
        return result;}
    /**
     * A second call finds the registered instance and builds no second workspace, but
     * PassAdmin210.install still runs on every call.
     */
    static void install(StaffTools tools){if(tools.getClientProperty("workspace207")!=null){PassAdmin210.install(tools);return;}new StaffWorkspace207(tools);PassAdmin210.install(tools);}
    /**
     * Rebuilds the menu only when a workspace has been registered on these tools; otherwise it
     * does nothing.
     */
    static void changed(StaffTools tools){if(tools.getClientProperty("workspace207") instanceof StaffWorkspace207 workspace){workspace.refresh();}}

    final StaffTools tools;
    final JTabbedPane tabs=new JTabbedPane();
    /**
     * Search box; any non-blank text switches the menu from per-tab listing to a search over all
     * sections.
     */
    final JTextField find=new JTextField();
    final JPanel menu=new JPanel();
    /**
     * Computed once from the access string at construction; later access changes do not alter the
     * tabs.
     */
    final List<String> roles;
    /**
     * refreshing blocks nested menu rebuilds; navigating stops a programmatic tab change from also
     * jumping to that tab's first page.
     */
    boolean refreshing;boolean navigating;

    StaffWorkspace207(StaffTools tools){
        // staff.owner207 is read by owner, which walks parent chains, so every component inside
        // these tools counts as an owner component when the user has Head Administrator.
        this.tools=tools;roles=roles(tools.access130);tools.putClientProperty("workspace207",this);tools.putClientProperty("staff.owner207",roles.contains(H));
        // The cast requires the tools window to use a BorderLayout; its existing header and
        // sidebar are looked up by position.
        BorderLayout layout=(BorderLayout)tools.getLayout();
        Component header=layout.getLayoutComponent(BorderLayout.NORTH),sidebar=layout.getLayoutComponent(BorderLayout.WEST);
        if(header!=null)tools.remove(header);if(sidebar!=null)tools.remove(sidebar);
        // Each tab holds an empty placeholder panel; pages are shown through tools.showSection,
        // and the tabs only act as a role selector.
        JPanel top=new JPanel(new BorderLayout(6,8));if(header!=null)top.add(header,BorderLayout.CENTER);for(String role:roles)tabs.addTab(role,new JPanel());
        // Any tab change rebuilds the menu; unless selectRole caused it, the first page of the new
        // tab is also opened.
        tabs.setPreferredSize(new Dimension(900,40));tabs.addChangeListener(event->{refresh();if(!navigating)openRole();});top.add(tabs,BorderLayout.SOUTH);tools.add(top,BorderLayout.NORTH);
        menu.setLayout(new BoxLayout(menu,BoxLayout.Y_AXIS));JPanel left=new JPanel(new BorderLayout(4,6));JPanel header2=new JPanel(new BorderLayout());header2.add(new JLabel("Find a staff tool"),BorderLayout.NORTH);header2.add(find);left.add(header2,BorderLayout.NORTH);
        JScrollPane menuScroll=new JScrollPane(menu);menuScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);left.add(menuScroll);left.setPreferredSize(new Dimension(235,500));tools.add(left,BorderLayout.WEST);
        // Every edit of the search text, including each typed character, rebuilds the menu.
        find.getDocument().addDocumentListener(new DocumentListener(){public void insertUpdate(DocumentEvent e){refresh();}public void removeUpdate(DocumentEvent e){refresh();}public void changedUpdate(DocumentEvent e){refresh();}});
        // Old navigation links and groups are detached and cleared, so the role menu becomes the
        // only navigation.
        for(JButton button:tools.links130.values()) if(button.getParent()!=null) button.getParent().remove(button);tools.groups130.clear();tools.navigation.removeAll();
        // For owners, reason rows are stripped from every page that exists now; pages added later
        // go through cleanOwnerForm or confirm instead.
        fixOverview(tools); if(roles.contains(H)) for(JComponent page:tools.pages.values()) hideReasons(page);
        // The flag tells StaffArtwork207 whether the user is a Dealer; Pastor-only users also
        // reach this call.
        if(roles.contains(D)||roles.contains(P)) StaffArtwork207.install(tools,roles.contains(D));
        // Runs before the menu is first built, so the generated command pages already appear in
        // it.
        rehomeCommands();
        JTextArea info=new JTextArea("Choose the role tab for your duty. Each action is checked again by the server.\n\nHead Administrator: permissions, ownership, payments, sales and content.\nAdministrator: player, account, event and server operations.\nHead Moderator: moderation supervision, Moderator appointments and Iron Reckoning.\nModerator: warnings, chat conduct, mutes, kicks and cases.\nDealer: custom artwork, artwork review and assigned services.\nPastor: weddings, divorce consent and wedding certificates.\n\nUse Investigations for the saved punishment guide and duty roster.\nActions remain attributed in the audit. Owner actions have no reason prompt.");
        info.setEditable(false);info.setLineWrap(true);info.setWrapStyleWord(true);tools.addSection("My duties",new JScrollPane(info));
        refresh();tools.showSection("Overview");
    }

    /**
     * The navigating flag is set around setSelectedIndex and reset in finally, so the change
     * listener still refreshes the menu but does not call openRole and jump away from the
     * requested section.
     */
    void selectRole(String section){String role=location(section);for(int i=0;i<tabs.getTabCount();i++){if(tabs.getTitleAt(i).equals(role)){if(tabs.getSelectedIndex()!=i){navigating=true;try{tabs.setSelectedIndex(i);}finally{navigating=false;}}return;}}}
    /**
     * Shows the first page, in pages order, that belongs to the selected tab; a tab with no page
     * shows nothing new, and external sections are never opened here.
     */
    void openRole(){String role=tabs.getSelectedIndex()<0?W:tabs.getTitleAt(tabs.getSelectedIndex());for(String section:tools.pages.keySet()){if(location(section).equals(role)){tools.showSection(section);return;}}}
    /**
     * A section is placed on its mapped tab only if the user has that tab; Pastor sections fall
     * back to Dealer, so "Services" for a dealer-only user lands on Dealer, and everything else
     * falls back to My workspace.
     */
    String location(String section){String mapped=LOCATIONS.getOrDefault(section,W);if(roles.contains(mapped))return mapped;if(mapped.equals(P)&&roles.contains(D))return D;return W;}

    /**
     * Static hook for a shown section: it moves the tab to match, then adjusts any role pickers on
     * the page.
     */
    static void shown(StaffTools tools,String section){if(tools.getClientProperty("workspace207") instanceof StaffWorkspace207 workspace)workspace.selectRole(section);
        configureRoleViews(tools,tools.pages.get(section));
        // Artwork views are listed under the "artwork207" property; only the one that is itself
        // the shown page is refreshed.
        if(tools.getClientProperty("artwork207") instanceof List<?> items)for(Object item:items)if(item instanceof StaffArtwork207 artwork&&tools.pages.get(section)==artwork)artwork.refresh();}
    static void configureRoleViews(StaffTools tools,Component component){
        // Owners get HEAD_ADMIN and ADMIN added to the role picker if missing; for everyone else
        // those items are removed if present, so the picker differs by owner status.
        if(component instanceof StaffRolesView100 roles){boolean owner=roles(tools.access130).contains(H);for(String role:List.of("HEAD_ADMIN","ADMIN")){boolean exists=false;for(int i=0;i<roles.role.getItemCount();i++)exists|=role.equals(roles.role.getItemAt(i));if(!owner&&exists)roles.role.removeItem(role);if(owner&&!exists)roles.role.addItem(role);}}
        // Recurses through the whole component tree, so a roles view nested at any depth is found.
        if(component instanceof Container container)for(Component child:container.getComponents())configureRoleViews(tools,child);}
    void refresh(){
        // A call that arrives while a rebuild is running returns at once; the flag is cleared in
        // finally, so it is cleared even if the rebuild throws.
        if(refreshing)return;refreshing=true;try{
            for(JButton b:tools.links130.values()) if(b.getParent()!=null)b.getParent().remove(b);
            // The query is stripped and lower-cased with Locale.ROOT to match searchText; with no
            // tab selected, My workspace is used.
            menu.removeAll();String q=find.getText().strip().toLowerCase(Locale.ROOT),role=tabs.getSelectedIndex()<0?W:tabs.getTitleAt(tabs.getSelectedIndex());
            // Page sections come first, then external ones; the LinkedHashSet keeps that order and
            // lists a name found in both maps once.
            LinkedHashSet<String> sections=new LinkedHashSet<>();if(!roles.isEmpty()){sections.addAll(tools.pages.keySet());sections.addAll(tools.external.keySet());}
            // An empty query lists only sections placed on the current tab. A non-empty query
            // searches every section on any tab, for example "mute" matches a page holding a Mute
            // button. A click runs the section's external action if one is registered, and
            // otherwise shows the page.
            for(String section:sections){boolean match=q.isEmpty()?location(section).equals(role):searchText(section).contains(q);if(!match)continue;JButton button=new JButton(section);button.setHorizontalAlignment(SwingConstants.LEFT);button.setAlignmentX(Component.LEFT_ALIGNMENT);button.setMaximumSize(new Dimension(Integer.MAX_VALUE,38));button.setPreferredSize(new Dimension(220,38));button.setToolTipText(location(section)+" / "+section);button.addActionListener(e->{Runnable custom=tools.external.get(section);if(custom!=null)custom.run();else tools.showSection(section);});menu.add(button);menu.add(Box.createVerticalStrut(4));}
            menu.revalidate();menu.repaint();
        }finally{refreshing=false;}
    }
    /**
     * Search text is the section name plus the text of every button on its page; external sections
     * have no page, so only their name is searched.
     */
    String searchText(String section){StringBuilder text=new StringBuilder(section);collect(tools.pages.get(section),text);return text.toString().toLowerCase(Locale.ROOT);}
    /**
     * Collects labels of every AbstractButton depth-first, so check boxes and toggle buttons count
     * as well as JButtons.
     */
    static void collect(Component component,StringBuilder text){if(component==null)return;if(component instanceof AbstractButton button)text.append(' ').append(button.getText());if(component instanceof Container container)for(Component child:container.getComponents())collect(child,text);}
    /**
     * Depth-first, including the component itself, so buttons nested in sub-panels are found.
     */
    static List<JButton> buttons(Component component){List<JButton> result=new ArrayList<>();if(component instanceof JButton button)result.add(button);if(component instanceof Container container)for(Component child:container.getComponents())result.addAll(buttons(child));return result;}
    /**
     * grant_role, revoke_role, jail and release always go to Head Moderator, whatever
     * StaffTools.roleFor says; unknown role codes go to My workspace.
     */
    static String commandRole(String command){if(Set.of("grant_role","revoke_role","jail","release").contains(command))return HM;return switch(StaffTools.roleFor(command)){case "HEAD_ADMIN"->H;case "ADMIN"->A;case "MODERATOR"->M;case "DEALER"->D;case "PASTOR"->P;default->W;};}
    /** Moves command buttons onto a page of the role that owns them and leaves "Open" links on the original page. */
    void rehomeCommands(){Map<String,String[]> byLabel=new HashMap<>();for(String[] c:StaffTools.COMMANDS)byLabel.put(c[2],c);Map<String,JPanel> generated=new LinkedHashMap<>();Map<String,Set<String>> referenced=new LinkedHashMap<>();
        // Buttons are matched to commands by label (entry index 2) and classified by command id
        // (index 1). A button stays put when its role already equals its page's tab; otherwise it
        // is sent to that role's fixed command page. "Common commands" has no LOCATIONS entry, so
        // it appears under My workspace. The listed pages are never touched.
        for(Map.Entry<String,JComponent> entry:new ArrayList<>(tools.pages.entrySet())){if(Set.of("Overview","Players","Iron Reckoning","Artwork workshop","Certificate approvals").contains(entry.getKey()))continue;for(JButton button:buttons(entry.getValue())){String[] command=byLabel.get(button.getText());if(command==null)continue;String role=commandRole(command[1]);if(role.equals(location(entry.getKey())))continue;String page=role.equals(H)?"Owner controls":role.equals(A)?"Administration commands":role.equals(HM)?"Moderator appointments":role.equals(M)?"Moderation commands":role.equals(D)?"Dealer credits":role.equals(P)?"Ceremony commands":"Common commands";
                // Moved buttons fill a two-column grid that grows by rows; referenced records, per
                // source page and in order, which command pages received its buttons.
                if(button.getParent()!=null)button.getParent().remove(button);generated.computeIfAbsent(page,x->new JPanel(new GridLayout(0,2,10,10))).add(button);referenced.computeIfAbsent(entry.getKey(),x->new LinkedHashSet<>()).add(page);}}
        // Placing the grid at NORTH keeps each button at its preferred height instead of
        // stretching it down the scroll pane.
        for(Map.Entry<String,JPanel> entry:generated.entrySet()){JPanel wrapper=new JPanel(new BorderLayout(8,8));wrapper.add(entry.getValue(),BorderLayout.NORTH);tools.addSection(entry.getKey(),new JScrollPane(wrapper));}
        // Each source page is replaced in pages by a panel with "Open …" links on top, and the
        // original content goes below only if it still holds any JButton; an emptied page becomes
        // just the links.
        for(Map.Entry<String,Set<String>> entry:referenced.entrySet()){JComponent source=tools.pages.get(entry.getKey());JPanel references=new JPanel(new GridLayout(0,1,5,5));for(String page:entry.getValue()){JButton link=new JButton("Open "+page);link.addActionListener(e->tools.showSection(page));references.add(link);}JPanel wrapper=new JPanel(new BorderLayout(8,8));wrapper.add(references,BorderLayout.NORTH);if(!buttons(source).isEmpty())wrapper.add(source);tools.pages.put(entry.getKey(),wrapper);}}
    /**
     * Returns false without doing anything when no action is registered, so the caller can fall
     * back to normal handling.
     */
    static boolean external(StaffTools tools,String section){Runnable action=tools.external.get(section);if(action==null)return false;action.run();return true;}
    /**
     * True when any ancestor, or the component itself, carries staff.owner207 set to true; a
     * component not yet attached to the tools is never treated as an owner.
     */
    static boolean owner(Component component){for(Component c=component;c!=null;c=c.getParent())if(c instanceof JComponent j&&Boolean.TRUE.equals(j.getClientProperty("staff.owner207")))return true;return false;}
    static void prepareEdit(StaffTools tools,String[] command){}
    /**
     * Reason rows are removed only for owners, but fields are resized for every user.
     */
    static void cleanOwnerForm(StaffTools tools,JComponent form){if(roles(tools.access130).contains(H))hideReasons(form);sizeFields(form);}
    /**
     * Enlarges fields to at least 120×36 while keeping larger sizes, so 80×24 becomes 120×36 and
     * 200×30 becomes 200×36. Combo boxes and spinners are sized as a whole and not searched
     * inside.
     */
    static void sizeFields(Container parent){for(Component child:parent.getComponents()){if(child instanceof JTextField||child instanceof JComboBox||child instanceof JSpinner){Dimension d=child.getPreferredSize();child.setPreferredSize(new Dimension(Math.max(120,d.width),Math.max(36,d.height)));}else if(child instanceof Container c)sizeFields(c);}}
    /**
     * Wraps the body's centre in a scroll pane once; if it is already a JScrollPane, it returns,
     * so repeated calls never nest scroll panes. Scrolling moves 18 pixels per step.
     */
    static void scrollForm(StaffTools tools){if(!(tools.body.getLayout() instanceof BorderLayout))return;Component oldCenter=((BorderLayout)tools.body.getLayout()).getLayoutComponent(BorderLayout.CENTER);if(oldCenter==null||oldCenter instanceof JScrollPane)return;tools.body.remove(oldCenter);JScrollPane scroll=new JScrollPane(oldCenter);scroll.setBorder(BorderFactory.createEmptyBorder());scroll.getVerticalScrollBar().setUnitIncrement(18);scroll.getHorizontalScrollBar().setUnitIncrement(18);tools.body.add(scroll,BorderLayout.CENTER);tools.body.revalidate();}
    /** Removes each "reason" label and the field after it, pre-filling that field for owner actions. */
    static void hideReasons(Container parent){Component[] children=parent.getComponents();for(int i=0;i<children.length;i++){Component child=children[i];if(child instanceof JLabel label&&label.getText()!=null&&label.getText().toLowerCase(Locale.ROOT).contains("reason")){if(i+1<children.length){Component field=children[i+1];fill(field);parent.remove(field);}parent.remove(label);}else if(child instanceof Container c)hideReasons(c);}}
    /**
     * Recurses, so a text area inside a scroll pane still receives "Owner action" after its row is
     * removed.
     */
    static void fill(Component component){if(component instanceof JTextComponent text)text.setText("Owner action");if(component instanceof Container c)for(Component child:c.getComponents())fill(child);}
    /**
     * Defaults to a question-style dialog.
     */
    static int confirm(Component parent,Object message,String title,int options){return confirm(parent,message,title,options,JOptionPane.QUESTION_MESSAGE);}
    /**
     * For owners the reason rows are removed from the dialog content before it opens; the
     * JOptionPane result is returned unchanged.
     */
    static int confirm(Component parent,Object message,String title,int options,int type){if(owner(parent)&&message instanceof Container container)hideReasons(container);return JOptionPane.showConfirmDialog(parent,message,title,options,type);}
    /**
     * Builds the player details card whose name, hint and actions follow the shared target field.
     */
    static JPanel details(StaffTools tools){
        JPanel card=StaffStyle130.card("Player Details");
        JPanel column=new JPanel();column.setLayout(new BoxLayout(column,BoxLayout.Y_AXIS));
        JPanel identity=new JPanel(new BorderLayout(10,8));JPanel portrait=tools.portrait130();portrait.setPreferredSize(new Dimension(81,106));identity.add(portrait,BorderLayout.WEST);
        JPanel text=new JPanel();text.setLayout(new BoxLayout(text,BoxLayout.Y_AXIS));JLabel name=new JLabel(),hint=new JLabel("<html>Choose a roster entry<br>to manage this player.</html>");name.setForeground(TitanTheme.ACCENT);name.setAlignmentX(Component.LEFT_ALIGNMENT);hint.setAlignmentX(Component.LEFT_ALIGNMENT);text.add(name);text.add(Box.createVerticalStrut(10));text.add(hint);identity.add(text);identity.setPreferredSize(new Dimension(290,112));identity.setMinimumSize(new Dimension(200,112));identity.setMaximumSize(new Dimension(Integer.MAX_VALUE,112));identity.setAlignmentX(Component.LEFT_ALIGNMENT);column.add(identity);column.add(Box.createVerticalStrut(10));
        // The label updates on every edit of tools.target and runs once now, so the card is
        // correct before the first edit.
        Runnable update=()->{String target=tools.target.getText().strip();name.setText(target.isEmpty()?"No player selected":target);name.setToolTipText(target);hint.setText(target.isEmpty()?"<html>Choose a roster entry<br>to manage this player.</html>":"<html>Actions apply to the<br>selected character.</html>");};update.run();tools.target.getDocument().addDocumentListener(new DocumentListener(){public void insertUpdate(DocumentEvent e){update.run();}public void removeUpdate(DocumentEvent e){update.run();}public void changedUpdate(DocumentEvent e){update.run();}});
        JPanel actions=new JPanel(new GridLayout(1,0,5,0));
        // Only commands present in COMMANDS and visible for the user's access get a button, so a
        // user without mute rights sees only Warn and Inspect.
        for(String target:List.of("warn","mute","player_inspect"))for(String[] command:StaffTools.COMMANDS)if(command[1].equals(target)&&StaffTools.visible(tools.access130,target))actions.add(StaffStyle130.button(target.equals("player_inspect")?"Inspect":(target.equals("warn")?"Warn":"Mute"),()->{
            // With no target selected, only a message is shown and no command is sent or opened.
            if(tools.target.getText().isBlank()){tools.result.setText("Select a player first.");return;}
            // Inspect is sent at once with the target quoted as one argument; Warn and Mute open
            // the command's edit form instead.
            if(target.equals("player_inspect"))tools.sender.accept("\\player_inspect "+ClientPanel.quotedArgument(tools.target.getText()));else tools.edit(command);
        }));
        actions.setAlignmentX(Component.LEFT_ALIGNMENT);actions.setMaximumSize(new Dimension(Integer.MAX_VALUE,36));actions.setPreferredSize(new Dimension(290,36));column.add(actions);
        JPanel another=new JPanel(new GridLayout(0,1,0,6));another.add(StaffStyle130.button("Case notes",()->tools.showSection("Case notes")));another.add(StaffStyle130.button("Action history",()->tools.showSection("Action history")));another.setAlignmentX(Component.LEFT_ALIGNMENT);another.setPreferredSize(new Dimension(290,78));another.setMaximumSize(new Dimension(Integer.MAX_VALUE,78));column.add(Box.createVerticalStrut(10));column.add(another);
        // Heights are fixed at 292 pixels, so only the width of the card grows with its container.
        card.add(column);card.setPreferredSize(new Dimension(320,292));card.setMinimumSize(new Dimension(240,292));card.setMaximumSize(new Dimension(Integer.MAX_VALUE,292));return card;
    }
    /**
     * Restacks the Overview's right column vertically inside a scroll pane. This happens only when
     * the page is a BorderLayout whose centre JPanel has an east panel with both centre and south
     * parts; any other shape leaves the Overview unchanged. The lists are capped at 190 pixels
     * high.
     */
    static void fixOverview(StaffTools tools){if(!(tools.pages.get("Overview").getLayout() instanceof BorderLayout))return;Component center=((BorderLayout)tools.pages.get("Overview").getLayout()).getLayoutComponent(BorderLayout.CENTER);if(!(center instanceof JPanel))return;JPanel content=(JPanel)center;if(!(content.getLayout() instanceof BorderLayout))return;Component east=((BorderLayout)content.getLayout()).getLayoutComponent(BorderLayout.EAST);if(!(east instanceof JPanel)||!(((JPanel)east).getLayout() instanceof BorderLayout))return;JPanel right=(JPanel)east;BorderLayout l=(BorderLayout)right.getLayout();Component details=l.getLayoutComponent(BorderLayout.CENTER);Component lists=l.getLayoutComponent(BorderLayout.SOUTH);if(details==null||lists==null)return;right.removeAll();JPanel stack=new JPanel();stack.setLayout(new BoxLayout(stack,BoxLayout.Y_AXIS));stack.add(details);stack.add(Box.createVerticalStrut(12));lists.setMaximumSize(new Dimension(Integer.MAX_VALUE,190));stack.add(lists);JScrollPane scroll=new JScrollPane(stack);scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);scroll.setBorder(BorderFactory.createEmptyBorder());scroll.getVerticalScrollBar().setUnitIncrement(18);right.add(scroll);}

    /**
     * Only labels starting with "role", in any case, get a picker; others return the editor
     * unchanged. Owners may assign ADMIN and below, administrators HEAD_MODERATOR and below, and
     * everyone else only MODERATOR. The hidden text field is set to the first option at once and
     * follows each selection, so it always holds a choice.
     */
    static JComponent roleEditor(JComponent editor,StaffTools tools,String label,JTextField value){if(!label.toLowerCase(Locale.ROOT).startsWith("role"))return editor;List<String> visibleRoles=roles(tools.access130);String[] options=visibleRoles.contains(H)?new String[]{"ADMIN","HEAD_MODERATOR","MODERATOR","DEALER","PASTOR"}:visibleRoles.contains(A)?new String[]{"HEAD_MODERATOR","MODERATOR","DEALER","PASTOR"}:new String[]{"MODERATOR"};JComboBox<String> box=new JComboBox<>(options);value.setText(options[0]);box.addActionListener(e->value.setText(String.valueOf(box.getSelectedItem())));return box;}
    /**
     * Returns false for non-owners without showing a form; for owners it returns true even on
     * cancel or invalid input. The values are joined with "|" in the order ID, status, offence,
     * evidence, conflict, so any "|" is rejected. A blank evidence becomes "Owner action" and a
     * blank conflict becomes "None", and a new case sends an empty ID.
     */
    static boolean caseForm(StaffInvestigationView161 view,boolean existing,String access){if(!roles(access).contains(H))return false;JPanel form=new JPanel(new GridLayout(0,2,8,8));JTextField id=new JTextField(),offence=new JTextField(),conflict=new JTextField("None");JTextArea evidence=new JTextArea(4,40);JComboBox<String> status=new JComboBox<>(new String[]{"Open","Review","Appeal","Closed","Emergency containment","Permanent ban requested","Permanent ban approved","Permanent ban rejected"});if(existing){form.add(new JLabel("Full case ID"));form.add(id);}form.add(new JLabel("Status"));form.add(status);form.add(new JLabel("Offence"));form.add(offence);form.add(new JLabel("Conflict of interest"));form.add(conflict);form.add(new JLabel("Evidence (optional)"));form.add(new JScrollPane(evidence));if(JOptionPane.showConfirmDialog(view,form,existing?"Update case / appeal":"New investigation case",JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION)return true;String[] values=new String[]{id.getText().strip(),String.valueOf(status.getSelectedItem()),offence.getText().strip(),evidence.getText().isBlank()?"Owner action":evidence.getText().strip(),conflict.getText().isBlank()?"None":conflict.getText().strip()};if(view.target.getText().isBlank()||values[2].isBlank()||(existing&&values[0].isBlank())||Arrays.stream(values).anyMatch(value->value.contains("|"))){view.report.setText("Select a character, enter an offence and a case ID when updating. The | character is not allowed.");return true;}view.send(existing?"case_update":"case_add",String.join("|",values));return true;}
}
