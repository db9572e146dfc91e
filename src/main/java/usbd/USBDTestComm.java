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

		String x;
		USBD.UserType type;
		String [] y;
		Vector<String> offsets;
		Calendar cal;
		USBD.Status status;
		USBD usbd1 = null;
		
		try
		{
			while(true)
		{
			usbd1 = new USBD();

			usbd1.storePTEInfo("this is a test");

			cal = Calendar.getInstance();

			SubjectInfo si = new SubjectInfo();
			si.setSubject(3333);
			si.setBirthDate(cal);

			  //New Instance with default values of TestInfo
			TestInfo info = new TestInfo();
			info.setSerial("3333333");
			info.setSubject(si);
			info.setFormat(0);
			info.setDate(Calendar.getInstance() );

			  //mux
			usbd1.mux(true);
			Thread.sleep(3000);
			usbd1.toneTargetOn();
			  //amux
			Thread.sleep(3000);
			usbd1.amux(false);
			  //screen
			Thread.sleep(3000);
			usbd1.screen(USBD.ScreenTypes.TEST_0x55_SCREEN_TYPE);
			Thread.sleep(3000);
			usbd1.screen(USBD.ScreenTypes.TOVA_LOGO_SCREEN_TYPE);
			Thread.sleep(3000);
			usbd1.amux(true);
			Thread.sleep(3000);
			usbd1.toneOff();
			

			  //getSerial
			x = usbd1.getSerialNumber();
			System.out.println("Serial: " + x);
			  //getType
			type = usbd1.getUserType();
			System.out.println("User: "  + type);
			  //getSessionTypes
			y = usbd1.getSessionTypes();
			System.out.print("Session Types: ");
			for(String z: y){
				System.out.print(z + "," );
			}
			System.out.println();
			  //getVersion
			x = usbd1.getVersion();
			System.out.println("Version: " + x);

			  //stop
			usbd1.stop();

			  //resume
			usbd1.resume();

			  //mux
			usbd1.mux(true);
			usbd1.mux(false);
			usbd1.mux(true);
			  //getOffsets
			offsets = usbd1.getKeyspaceOffsets();
			System.out.println("offsets are " + offsets);

			  //newSession
			usbd1.newPracticeSession(info);

			  //getSessions
			usbd1.getSession();

			  //start
			usbd1.startPracticeSession("usbd");

			status = usbd1.getStatus();
			while( status == USBD.Status.PROGRESS ){
				Thread.sleep(1000);
				status = usbd1.getStatus();
			}

			long creds = usbd1.getRemainingCredits();
			System.out.println("Remaining credits are: " + creds);
		}
		}
		catch(Exception e)
		{
			new ExceptionDialog(e);
			return;
		}

	}

}
