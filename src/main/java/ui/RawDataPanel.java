package ui;

import data.Prefs;
import data.Response;
import data.TestInfo;
import data.TestPattern;

import java.awt.BorderLayout;
import java.util.EnumSet;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * One row per trial of a test: whether it was a target, the response
 * times and the errors.
 */
public class RawDataPanel extends JPanel {
	private static final String[] COLUMNS = {"Trial", "Target", "Response times (ms)", "Errors"};

	public RawDataPanel(TestInfo test) {
		super(new BorderLayout());
		final TestPattern pattern = TestPattern.getForTest(test);
		final List<Response> responses = test.getResponses();
		// Errors are typed with the anticipatory time in the preferences when the panel is built.
		final List<EnumSet<Response.Type>> types = test.getTypes(Prefs.getPrefs().getAnticipatoryTime());
		JTable table = new JTable(new AbstractTableModel() {
			@Override
			public int getRowCount() {
				// One row per typed trial; responses and the pattern are read at the same index,
				// so they need at least as many entries.
				return types.size();
			}

			@Override
			public int getColumnCount() {
				return COLUMNS.length;
			}

			@Override
			public String getColumnName(int column) {
				return COLUMNS[column];
			}

			@Override
			public Object getValueAt(int row, int column) {
				switch (column) {
				case 0:
					return row + 1;
				case 1:
					return pattern.isTarget(row) ? "Target" : "Non-target";
				case 2:
					String times = responses.get(row).getTime().toString();
					// Drops the first and last characters, the brackets of a list's text: [312,
					// 480] shows as "312, 480".
					return times.substring(1, times.length() - 1);
				default:
					return Response.errorString(types.get(row), ", ");
				}
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);
	}
}
