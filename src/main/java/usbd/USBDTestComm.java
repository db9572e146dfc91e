/*
 * Runs an endless smoke test of a USBD dongle, one new USBD per pass. Each pass switches mux,
 * tone, amux and screen with three-second pauses, then prints the serial, user type, session types
 * and version. It next calls stop, resume and mux, and fetches the keyspace offsets. Last it opens
 * and starts a practice session from a built TestInfo, waits out PROGRESS status and prints the
 * remaining credits.
 */
package usbd;

import data.SubjectInfo;
import data.TestInfo;

import java.util.Calendar;
import java.util.Vector;

import ui.ExceptionDialog;

/**
 * This class is a simple
 * test of the USBD security dongle
 * communications.</P>
 *
 *
 */
public class USBDTestComm
{

	/**
	 * @param args none
	 */
	public static void main(String[] args) {

		String reply;
		USBD.UserType type;
		String [] sessionTypes;
		Vector<String> offsets;
		Calendar cal;
		USBD.Status status;
		USBD usbd = null;
		
		try
		{
			// This loop has no exit condition; only an exception leaves it, through the catch
			// below.
			while(true)
		{
			usbd = new USBD();

			usbd.storePTEInfo("this is a test");

			cal = Calendar.getInstance();

			SubjectInfo si = new SubjectInfo();
			si.setSubject(3333);
			si.setBirthDate(cal);

			  //New Instance with default values of TestInfo
			TestInfo info = new TestInfo();
			// This info object is used only later, by newPracticeSession.
			info.setSerial("3333333");
			info.setSubject(si);
			info.setFormat(0);
			info.setDate(Calendar.getInstance() );

			  //mux
			usbd.mux(true);
			Thread.sleep(3000);
			usbd.toneTargetOn();
			  //amux
			Thread.sleep(3000);
			usbd.amux(false);
			  //screen
			Thread.sleep(3000);
			usbd.screen(USBD.ScreenTypes.TEST_0x55_SCREEN_TYPE);
			Thread.sleep(3000);
			usbd.screen(USBD.ScreenTypes.TOVA_LOGO_SCREEN_TYPE);
			Thread.sleep(3000);
			usbd.amux(true);
			Thread.sleep(3000);
			usbd.toneOff();
			

			  //getSerial
			reply = usbd.getSerialNumber();
			System.out.println("Serial: " + reply);
			  //getType
			type = usbd.getUserType();
			System.out.println("User: "  + type);
			  //getSessionTypes
			sessionTypes = usbd.getSessionTypes();
			System.out.print("Session Types: ");
			// Each type is printed with a trailing comma, so the last one is followed by one too.
			for(String sessionType: sessionTypes){
				System.out.print(sessionType + "," );
			}
			System.out.println();
			  //getVersion
			reply = usbd.getVersion();
			System.out.println("Version: " + reply);

			  //stop
			usbd.stop();

			  //resume
			usbd.resume();

			  //mux
			usbd.mux(true);
			usbd.mux(false);
			usbd.mux(true);
			  //getOffsets
			offsets = usbd.getKeyspaceOffsets();
			System.out.println("offsets are " + offsets);

			  //newSession
			usbd.newPracticeSession(info);

			  //getSessions
			usbd.getSession();

			  //start
			usbd.startPracticeSession("usbd");

			status = usbd.getStatus();
			// Status is polled once a second with no timeout, so a device that stays in PROGRESS
			// holds the run here.
			while( status == USBD.Status.PROGRESS ){
				Thread.sleep(1000);
				status = usbd.getStatus();
			}

			long creds = usbd.getRemainingCredits();
			System.out.println("Remaining credits are: " + creds);
		}
		}
		catch(Exception e)
		{
			// Any failure at any step shows the dialog and ends main, stopping every later pass.
			new ExceptionDialog(e);
			return;
		}

	}

}
