/*
 * Lets the user choose how to launch a test for a TestInfo, stores the test, then drives the USB
 * device through calibration, practice and the real test. OK checks credits and saves or updates
 * the record. For the USB choice it then starts a thread that runs startCalibration (visual tests
 * only), startBeforeInstructions, startPracticeTest, startAfterInstructions and startTest in that
 * order, moving on only when a stage ends normally. Each device stage creates its own USBD and
 * ProgressMonitor, polls status once a second, and parses the device's session reply in
 * getSessionEvents. save and update are marked @Transactional and use TransactionalAspect's
 * current Hibernate session.
 */
package ui;

import data.EventType;
import data.TestEvent;
import data.TestInfo;
import data.TovaEvent;

import db.SubjectTestModel;
import db.Transactional;
import db.TransactionalAspect;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.hibernate.Query;
import org.hibernate.Session;

import usbd.USBD;

public class LaunchTovaFrame extends JFrame {
	/**
	 * The test being launched: its session number decides whether OK saves a new record or updates
	 * the existing one, and it receives the downloaded events at the end.
	 */
	private final TestInfo test;
	private final JRadioButton grLoaderTest = new JRadioButton("Test grloader");
	private final JRadioButton usbTest = new JRadioButton("T.O.V.A. USB Device");
	private final JRadioButton pteTest = new JRadioButton("T.O.V.A. Precision Test Environment");
	private final JCheckBox bootCD = new JCheckBox("Use Boot CD");
	private final JCheckBox rebootLater = new JCheckBox("Reboot later");

	public LaunchTovaFrame(final JFrame parent, TestInfo testInfo) {
		super("Launch T.O.V.A Session");
		test = testInfo;
		// The parent is hidden, not disposed, so Back can show it again; Cancel and the non-USB
		// path of OK dispose of it.
		if (parent != null) parent.setVisible(false);

		Box fields = Box.createVerticalBox();
		fields.setBorder(new EmptyBorder(6, 6, 6, 6));
		fields.add(new JLabel("Launch T.O.V.A. session using:"));
		fields.add(grLoaderTest);
		fields.add(usbTest);
		fields.add(pteTest);
		Box options = Box.createVerticalBox();
		options.setBorder(new EmptyBorder(0, 24, 0, 0));
		options.add(bootCD);
		options.add(rebootLater);
		fields.add(options);

		ButtonGroup types = new ButtonGroup();
		types.add(grLoaderTest);
		types.add(usbTest);
		types.add(pteTest);
		// The USB device is the default choice; the ButtonGroup keeps exactly one of the three
		// radio buttons selected.
		usbTest.setSelected(true);

		JPanel buttons = new JPanel();
		if (parent != null) buttons.add(new JButton(new AbstractAction("<<Back") {
			public void actionPerformed(ActionEvent ev){
				parent.setVisible(true);
				LaunchTovaFrame.this.dispose();
			}
		}));
		buttons.add(new JButton(new AbstractAction("OK") {
			public void actionPerformed(ActionEvent ev){
				// A null from checkCredits stops the launch before anything is stored.
				if (TestEntryFrame.checkCredits() == null) {
					return;
				}
				try {
					// Session 0 marks a test that has not been stored yet; save gives it a number.
					if(test.getSession() == 0) {
						save(test);
					} else {
						// Retaking a test: update the existing record
						update(test);
					}
				} catch (Exception e) {
					// If storing fails, the dialog reports it and nothing is launched.
					new ExceptionDialog(e, "Saving test caused error - " + e.getMessage());
					return;
				}
				if (usbTest.isSelected()) {
					// The device stages run on their own thread because they sleep between status
					// polls and block until the device reports a final state.
					new Thread() {
						@Override
						public void run() {
							if (test.isVisual())
								startCalibration();
							else
								startBeforeInstructions();
						}
					}.start();
				} else {
					// For the other choices, Windows opens a ServiceConnectFrame in PREPARE mode;
					// afterwards this frame and the parent are both disposed.
					String sys = System.getProperty("os.name");
					if(sys.equals("Mac OS X")) {
					}
					else if(sys.startsWith("Windows")) {
						new ServiceConnectFrame("PREPARE", "Preparing for Test mode...");
					}
					else if(sys.equals("Linux")) {
					}
					if (parent != null) parent.dispose();
					LaunchTovaFrame.this.dispose();
				}
			}
		}));
		buttons.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent ev){
				if (parent != null) parent.dispose();
				LaunchTovaFrame.this.dispose();
			}
		}));

		setLayout(new BorderLayout(5, 5));
		add(fields, BorderLayout.NORTH);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	/**
	 * Shows a three-step monitor, starts calibration, then polls each second until the status
	 * leaves CALIBRATING. Cancel stops the device, and ERROR shows a message. Only a normal end
	 * leads on to the instructions and the practice run.
	 */
	private void startCalibration() {
		try{
			USBD d = new USBD();
			ProgressMonitor p = new ProgressMonitor(null,
					"Monitor calibration, hit Cancel to abort.",
					"<html>Please align the TOVA microswitch to the image on the screen<br>and click the microswitch.", 0, 3);
			// Zero delays make the monitor appear at once instead of after the default wait.
			p.setMillisToDecideToPopup(0);
			p.setMillisToPopup(0);
			p.setProgress(1);
			d.startCalibration();
			USBD.Status status;
			p.setProgress(2);
			do {
				if (p.isCanceled()) {
					d.stop();
					p.close();
					return;
				}
				Thread.sleep(1000);
				status = d.getStatus();
				if (status == USBD.Status.ERROR) {
					showMessage("Hardware error");
					p.close();
					return;
				}
			} while (status == USBD.Status.CALIBRATING);
			p.setProgress(3);
			p.close();
			startBeforeInstructions();
		} catch(Exception ex) {
			showMessage("Failed to download test specification to the T.O.V.A. device!\n" + ex.getMessage());
		}
	}
	/**
	 * Runs the pre-practice instructions and then the practice test in sequence on the same worker
	 * thread.
	 */
	private void startBeforeInstructions() {
		MultimediaInstructions.beforePractice();
		startPracticeTest();
	}
	private void startPracticeTest() {
		try{
			USBD d = new USBD();
			// "FAKE" in either the comments or the tester name turns on fake responses; otherwise
			// they are switched off explicitly for this device object.
			if (test.getComments().contains("FAKE") || test.getTester().contains("FAKE"))
				d.fakeResponses(true);
			else
				d.fakeResponses(false);
			d.newPracticeSession(test);
			// Each pass is one practice run; the loop repeats only when the user answers No.
			do {
				ProgressMonitor p = new ProgressMonitor(null,
						"TOVA in progress, hit Cancel to quit early",
						"Downloading test to USBD...", 0, 102);
				p.setMillisToDecideToPopup(0);
				p.setMillisToPopup(0);
				p.setProgress(1);
				d.startPracticeSession("usbd");
				p.setNote("Practice test...");
				monitorUsbdTest(p, d);
				p.setNote("Finished practice test.");
				String stats = d.getPracticeSession();
				// The stats reply holds semicolon-separated name,value pairs. The message shows
				// pair 0, then pair 2's value "out of" pair 1's value, then pairs 3 to 6, so at
				// least seven pairs are needed. For example, "A,1;B,10;C,8;..." gives "A: 1" and
				// "C: 8 out of 10".
				String[] results = stats.split(";");
				StringBuffer message = new StringBuffer();
				String[] stat;
				stat = results[0].split(",");
				message.append(stat[0]).append(": ").append(stat[1]).append("\n");
				stat = results[2].split(",");
				message.append(stat[0]).append(": ").append(stat[1]);
				stat = results[1].split(",");
				message.append(" out of ").append(stat[1]).append("\n");
				for(int i = 3; i < 7; i++) {
					stat = results[i].split(",");
					message.append(stat[0]).append(": ").append(stat[1]).append("\n");
				}
				// Tally targets, omissions, commissions and correct response times from the raw events
				List<TestEvent> events = getSessionEvents(d);
				// Each stimulus is judged when the next one arrives: a target without a switch
				// press is an omission, and a non-target with a press is a commission. Press times
				// are measured from the last stimulus. For example, a target at 0 and a press at
				// 400000 add 400000 to sum and 1 to responses.
				int targets = 0, responses = 0, commissions = 0, omissions = 0;
				long lastStim = 0, sum = 0, resp;
				boolean wasTarget = false, hadResponse = false;
				for(TestEvent te : events) {
					if(te.getEvent().equals(TovaEvent.TOVA_AUDITORY_TARGET) || te.getEvent().equals(TovaEvent.TOVA_VISUAL_TARGET)) {
						if(wasTarget && !hadResponse) {
							omissions++;
						}
						if(!wasTarget && hadResponse) {
							commissions++;
						}
						targets++;
						wasTarget = true;
						hadResponse = false;
						lastStim = te.getTime();
					}
					else if(te.getEvent().equals(TovaEvent.TOVA_AUDITORY_NONTARGET) || te.getEvent().equals(TovaEvent.TOVA_VISUAL_NONTARGET)) {
						if(wasTarget && !hadResponse) {
							omissions++;
						}
						if(!wasTarget && hadResponse) {
							commissions++;
						}
						wasTarget = false;
						hadResponse = false;
						lastStim = te.getTime();
						continue;
					}
					else if(te.getEvent().equals(TovaEvent.TOVA_SWITCH1_DOWN)) {
						resp = te.getTime() - lastStim;
						if(wasTarget) {
							System.out.print("Correct ");
							sum += resp;
							responses++;
						}
						hadResponse = true;
						System.out.println("Response: " + resp + "\u00b5s");
					}
				}
				// The last stimulus has no later one to close it, so it is judged here.
				if(wasTarget && !hadResponse) {
					omissions++;
				}
				if(!wasTarget && hadResponse) {
					commissions++;
				}
				// Setting the divisor to 1 when there was no correct press gives an average of 0
				// instead of a division by zero.
				if(responses == 0) responses = 1;
				message.append("  Avg response: ").append(sum/responses).append("\u00b5s\n");
				message.append("  Targets: ").append(targets).append("\n");
				message.append("  Omissions: ").append(omissions).append("\n");
				message.append("  Commissions: ").append(commissions).append("\n");
				message.append("\nYes to continue, No to retake the practice test, Cancel to abort");
				p.close();
				int r = JOptionPane.showConfirmDialog(null, message.toString());
				// Cancel or closing the dialog ends the whole sequence; any answer other than No
				// goes on to the real test.
				if (r == JOptionPane.CANCEL_OPTION || r == JOptionPane.CLOSED_OPTION)
					return;
				if (r != JOptionPane.NO_OPTION) {
					startAfterInstructions();
					return;
				}
			}  while(true);
		} catch(Exception ex) {
			showMessage("Failed to download test specification to the T.O.V.A. device!\n" + ex.getMessage());
			return;
		}

	}
	private void startAfterInstructions() {
		MultimediaInstructions.afterPractice();
		startTest();
	}
	/**
	 * Sends the session with newSession and starts it, then waits through monitorUsbdTest.
	 * Afterwards it parses the events, stores them on the test and updates its record, then fires
	 * a tests-changed notice for the test's subject.
	 */
	private void startTest() {
		USBD d;
		try{
			// Download test specification to the USBD
			ProgressMonitor p = new ProgressMonitor(null,
					"TOVA in progress, hit Cancel to quit early",
					"Downloading test to USBD...", 0, 102);
			d = new USBD();
			p.setMillisToDecideToPopup(0);
			p.setMillisToPopup(0);
			p.setProgress(1);
			d.newSession(test);
			d.startUsbdSession();
			p.setNote("TOVA test...");
			monitorUsbdTest(p, d);
			p.setNote("Finished TOVA test. Downloading results...");
			List<TestEvent> events = getSessionEvents(d);
			p.setNote("Writing to database...");
			test.setEvents(events);
			update(test);
			SubjectTestModel.getInstance().fireTestsChanged(test.getSubject());
			p.close();
		} catch(Exception ex) {
			showMessage("Failed to download test specification to the T.O.V.A. device!\n" + ex.getMessage());
		}
	}
	private List<TestEvent> getSessionEvents(USBD d) throws Exception {
		Vector<String> results = d.getSession();
		if(!results.get(0).equals("1"))
			throw new Exception("Bad getsession version "+ results.get(0));
		if(results.size() != 6)
			throw new Exception("Bad getsession format, should be 6 lines, got "+results.size());
		String[] fields = results.get(1).split(",");
		if(fields.length != 5)
			throw new Exception("Second line format incorrect: "+results.get(1));
		if(Integer.parseInt(fields[0]) != test.getSubject().getSubject())
			throw new Exception("Wrong subject id "+fields[0]);
		if(Integer.parseInt(fields[1]) != test.getSession())
			throw new Exception("Wrong session id "+fields[1]);
		if(!fields[4].equals(test.getSubject().isMale() ? "m" : "f"))
			throw new Exception("Subject sex doesn't match: " + fields[4]);
		// Calibration times, scaled by 1e6 like the event times
		if (test.isVisual()) {
			List<Integer> calibrationTimes = new ArrayList<Integer>();
			fields = results.get(2).split(",");
			for (String s : fields) {
				// For example, "0.25" becomes 250000 after multiplying by 1,000,000 and truncating
				// to int.
				int time = (int)(Float.parseFloat(s) * 1000000);
				calibrationTimes.add(time);
			}
			test.setCalibrationTimes(calibrationTimes);
		}
		fields = results.get(3).split(",");
		List<EventType> eventTypes = new ArrayList<EventType>();
		for (String code : fields) {
			eventTypes.add(TestInfo.findEvent(code));
		}
		List<TestEvent> events = new ArrayList<TestEvent>();
		fields = results.get(5).split(";");
		long time = 0;
		// Each entry is "delta,index", and the deltas add up to absolute times: "0.5,2;0.25,0"
		// gives 500000 with type 2, then 750000 with type 0. A bad index is logged and skipped,
		// but its delta still counts toward later times; a bad delta throws out of the method.
		for (String strEvent : fields) {
			String[] pair = strEvent.split(",");
			long delta = (long)(Float.parseFloat(pair[0]) * 1000000);
			time += delta;
			try {
				events.add(new TestEvent(time, eventTypes.get(Integer.parseInt(pair[1]))));
			} catch (Exception ignored) {
				System.out.println("Unknown event ignored: " + pair[1] + "@" + time);
			}
		}
		return events;
	}
	/**
	 * Polls once a second until the status is FINISHED; during PROGRESS the monitor is set to the
	 * status code plus one. Cancel stops the device and returns the next status it reports, while
	 * ERROR shows a message and returns at once.
	 */
	private USBD.Status monitorUsbdTest(ProgressMonitor p, USBD d)
	throws Exception, InterruptedException {
		USBD.Status status;
		do {
			if (p.isCanceled()) {
				d.stop();
				status = d.getStatus();
				break;
			}
			Thread.sleep(1000);
			status = d.getStatus();
			if (status == USBD.Status.ERROR) {
				showMessage("Hardware error");
				return status;
			} else if (status == USBD.Status.PROGRESS) {
				p.setProgress(d.getStatusCode() + 1);
			}
		} while (status != USBD.Status.FINISHED);
		return status;
	}
	/**
	 * Dialogs are posted to the Swing event thread, because the callers run on the worker thread
	 * that OK started.
	 */
	void showMessage(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(null, message);
			}
		});
	}

	@Transactional
	private void save(TestInfo testInfo) {
		Session session = TransactionalAspect.getCurrentSession();
		// Next session number is one past the highest stored one
		Query q = session.createQuery("select max(session) from SessionInfo");
		Integer maxSession = (Integer)q.uniqueResult();
		if (maxSession != null) {
			testInfo.setSession(maxSession + 1);
		} else {
			testInfo.setSession(1);
		}
		session.save(testInfo);
	}

	@Transactional
	private void update(TestInfo testInfo) {
		Session session = TransactionalAspect.getCurrentSession();
		session.update(testInfo);
	}
}
