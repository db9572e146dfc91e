package usbd;

import java.util.Vector;

/**
 *
 * This class is a test of
 * of the credits commands. The credits
 * commands tell how many tests the
 * system may conduct.
 *
 *
 */
public class USBDTestCredits
{

	// the device refuses an authorization with an error reply
	private static void accept(USBD usbd, int tag, int msg) throws Exception {
		try {
			usbd.acceptMessage( tag, msg );
		} catch (USBDErrorException e) {
			System.out.println("Authorization " + tag + " " + msg + ": " + e.getMessage());
		}
	}

	public static void main(String[] args) throws Exception{
		USBD usbd;
		int i;
		int	tag;
		int	msg;
		int	n;
		long remainingCredits ;

		usbd = new USBD();
		remainingCredits = usbd.getRemainingCredits();
		System.out.println("Remaining credits is " + remainingCredits );

		usbd.commandVoid("resetoffsets");

		n = 10;
		System.out.println("Requesting credits...");
		usbd.normalOrder( n );
		//grab the messages

		System.out.println("Messages for server...");

		Vector<String> v = usbd.getMessages( 0 );
		for(i=0 ; i<v.size(); i++)
		{
			System.out.println("v[i]="+v.get(i));
		}

		System.out.println("Updating credits...");
		tag = 0x2A7354FC;
		msg = (n*2)+1;
		accept(usbd, tag, msg);

		//getremaining credits
		remainingCredits = usbd.getRemainingCredits();
		System.out.println("Remaining credits after normal order is done " + remainingCredits);

		//spontanious
		tag = 0x33DC7F2A;
		msg = 20;
		accept(usbd, tag, msg);

		//getRemainingCredits
		remainingCredits = usbd.getRemainingCredits();
		System.out.println("Remaining credits after spontanious is done " + remainingCredits);

	}

}
