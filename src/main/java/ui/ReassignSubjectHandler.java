/*
 * Lets the user drag a session from a table backed by TestTableModel and drop it on a table backed
 * by SubjectTableModel to give that session a different subject. On the drag side,
 * getSourceActions and createTransferable wrap the selected session in a TransferSession carrying
 * one custom flavor. On the drop side, canImport accepts only subject tables offered that flavor,
 * and importData asks for confirmation before reassign updates the session through Hibernate.
 * After a move, exportDone tells the test table's model that subjects changed.
 */
package ui;

import data.SessionInfo;
import data.SubjectInfo;

import db.Transactional;
import db.TransactionalAspect;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.DateFormat;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import org.hibernate.Session;

public class ReassignSubjectHandler extends TransferHandler {
	/**
	 * The only flavor used; sender and receiver both compare against this one instance.
	 */
	private static final DataFlavor SESSION_FLAVOR 
			= new DataFlavor(SessionInfo.class, "session");
	
	/**
	 * Holds one SessionInfo and returns it only for SESSION_FLAVOR; any other flavor raises
	 * UnsupportedFlavorException.
	 */
	public class TransferSession implements Transferable {
		private final SessionInfo session;
		
		public TransferSession(SessionInfo session) {
			this.session = session;
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (!isDataFlavorSupported(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return session;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] {SESSION_FLAVOR};
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.equals(SESSION_FLAVOR);
		}
	}
	
	@Override
	public int getSourceActions(JComponent c) {
		// A drag starts only from a JTable over a TestTableModel; any other component fails the
		// cast or the model check and gets NONE.
		try {
			JTable tests = (JTable) c;
			if (tests.getModel() instanceof TestTableModel) {
				return MOVE;
			}
		} catch (ClassCastException e) {
			//Empty on purpose
		}
		return NONE;
	}
	
	@Override
	protected Transferable createTransferable(JComponent c) {
		try {
			JTable tests = (JTable) c;
			TestTableModel testModel = (TestTableModel) tests.getModel();
			// The dragged session is whatever row is selected in the source table.
			SessionInfo session = testModel.getRow(tests.getSelectedRow());
			return new TransferSession(session);
		} catch (ClassCastException e) {
			return null;
		}
	}
	
	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		// Copies and cancelled drops change nothing, so there is nothing to refresh.
		if (action != MOVE) {
			// Only move supported
			return;
		}
		try {
			JTable tests = (JTable) source;
			TestTableModel testModel = (TestTableModel) tests.getModel();
			testModel.fireSubjectsChanged();
		} catch (ClassCastException e) {
			// Empty: should never be reached
		}
	}
	
	@Override
	public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
		// Rejects any target that is not a JTable over a SubjectTableModel before looking at
		// flavors.
		try {
			JTable subjects = (JTable) comp;
			if (!(subjects.getModel() instanceof SubjectTableModel)) return false;
		} catch (ClassCastException e) {
			// If it is not a JTable, it is definitely not a valid target
			return false;
		}
		for (DataFlavor flavor : transferFlavors) {
			if (flavor.equals(SESSION_FLAVOR)) return true;
		}
		return false;
	}
	
	@Override
	public boolean importData(JComponent comp, Transferable t) {
		try {
			SessionInfo session = (SessionInfo) t.getTransferData(SESSION_FLAVOR);
			JTable subjects = (JTable) comp;
			SubjectTableModel subjectModel = (SubjectTableModel) subjects.getModel();
			// The new subject is the subject table's selected row at drop time, not a row worked
			// out from the drop point.
			SubjectInfo subject = subjectModel.getRow(subjects.getSelectedRow());
			String srcName = session.getSubject().getName();
			String testDate = DateFormat.getDateTimeInstance().format(
					session.getDate().getTime());
			String destName = subject.getName();
			int result = JOptionPane.showConfirmDialog(comp,
					"Are you sure you want to reassign the test of " + srcName +
					" given on " + testDate + " to " + destName + "?",
					"Reassign Session",
					JOptionPane.YES_NO_OPTION);
			// Only a Yes answer performs the move and returns true; No, a failed cast or a missing
			// flavor all end in false.
			if (result == JOptionPane.YES_OPTION) {
				reassign(session, subject);
				return true;
			}
		} catch (UnsupportedFlavorException | IOException | ClassCastException e) {
			//Empty on purpose
		}
		return false;
	}
	
	@Transactional
	private void reassign(SessionInfo session, SubjectInfo subject) {
		Session s = TransactionalAspect.getCurrentSession();
		session.setSubject(subject);
		s.update(session);
	}
}
