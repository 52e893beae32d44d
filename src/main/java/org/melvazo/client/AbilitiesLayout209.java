/*
 * Builds the abilities view into a two-column Swing layout and sizes the dialog that holds it.
 * organize throws away whatever the view already contains. It then re-adds the view's own filter,
 * search, list, detail and action components into new panels: a searchable list on the west, and
 * in the center a status block, scrolling help text and a stack of action rows. configure sets the
 * dialog's minimum size so it fits within the usable screen area.
 */
package org.melvazo.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

final class AbilitiesLayout209 {
	static void organize(ClassicAbilities view, JButton macros) {
		// Clearing first means a second call rebuilds from the view's fields instead of stacking
		// another copy of the panels beside the first.
		view.removeAll();
		view.setLayout(new BorderLayout(12, 10));
		view.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		view.setPreferredSize(new Dimension(800, 600));
		JPanel leftRoot = new JPanel(new BorderLayout(6, 8));
		JPanel filters = new JPanel(new BorderLayout(6, 0));
		filters.add(view.filter, BorderLayout.WEST);
		filters.add(view.search);
		view.search.setToolTipText("Type to find a spell or skill");
		leftRoot.add(filters, BorderLayout.NORTH);
		// A fixed cell height saves the list from measuring every entry and keeps rows a uniform
		// 29 pixels.
		view.list.setFixedCellHeight(29);
		view.list.setFont(new Font("Dialog", Font.PLAIN, 14));
		leftRoot.add(new JScrollPane(view.list));
		leftRoot.setPreferredSize(new Dimension(300, 350));
		view.add(leftRoot, BorderLayout.WEST);
		JPanel detail = new JPanel(new BorderLayout(8, 8));
		JPanel status = new JPanel(new BorderLayout(6, 6));
		status.add(view.manaLabel, BorderLayout.NORTH);
		JPanel targetRow = new JPanel(new BorderLayout(6, 0));
		targetRow.add(new JLabel("Cast on"), BorderLayout.WEST);
		targetRow.add(view.target);
		status.add(targetRow);
		detail.add(status, BorderLayout.NORTH);
		view.detail.setFont(new Font("Dialog", Font.PLAIN, 14));
		view.detail.setMargin(new Insets(10, 10, 10, 10));
		JScrollPane help = new JScrollPane(view.detail);
		help.setMinimumSize(new Dimension(240, 120));
		help.getVerticalScrollBar().setUnitIncrement(20);
		detail.add(help);
		JPanel actions = new JPanel(new GridBagLayout());
		// One constraints object is reused for every row. gridy is bumped after each add, and
		// weightx with horizontal fill makes each row stretch across the whole detail column.
		GridBagConstraints g = new GridBagConstraints();
		g.gridx = 0;
		g.gridy = 0;
		g.weightx = 1;
		g.fill = GridBagConstraints.HORIZONTAL;
		g.insets = new Insets(0, 0, 6, 0);
		view.activate.setText("Cast selected spell");
		actions.add(view.activate, g);
		g.gridy++;
		JPanel slotRow = new JPanel(new BorderLayout(6, 0));
		slotRow.add(new JLabel("Spell hotkey"), BorderLayout.WEST);
		slotRow.add(view.binding);
		actions.add(slotRow, g);
		g.gridy++;
		JPanel slotActions = new JPanel(new GridLayout(1, 2, 6, 0));
		view.assign.setText("Assign hotkey");
		view.clear.setText("Clear hotkey");
		slotActions.add(view.assign);
		slotActions.add(view.clear);
		actions.add(slotActions, g);
		g.gridy++;
		macros.setText("Open named macros…");
		// The bottom inset is dropped only for the last row, so no gap trails below the macros
		// button.
		g.insets = new Insets(0, 0, 0, 0);
		actions.add(macros, g);
		detail.add(actions, BorderLayout.SOUTH);
		view.add(detail);
	}

	static void configure(JDialog dialog, boolean floating) {
		Rectangle bounds = dialog.getGraphicsConfiguration().getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(dialog.getGraphicsConfiguration());
		// The limit is the screen bounds less the screen insets and a 24-pixel margin, capped at
		// 760 by 590. With 40 pixels of insets on a 768-high screen, the height is min(590, 704) =
		// 590.
		int width = Math.min(760, bounds.width - insets.left - insets.right - 24);
		int height = Math.min(590, bounds.height - insets.top - insets.bottom - 24);
		dialog.setMinimumSize(new Dimension(width, height));
		dialog.setResizable(true);
	}
}
