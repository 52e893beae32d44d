/*
 * Table model with the given columns and row count whose cells can never be edited.
 */
package org.melvazo.client;

import javax.swing.table.DefaultTableModel;

final class ClanTableModel extends DefaultTableModel {
	ClanTableModel(Object[] columns, int rows) { super(columns, rows); }

	@Override public boolean isCellEditable(int r, int c) { return false; }

}
