package usbd;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * This test sends each line typed
 * on the keyboard to the USBD and prints
 * the line it sends back.
 *
 */
public class USBDTestCmd {

	public static void main(String[] args) throws Exception {

		USBD usbd1 = new USBD();

		String l;
		String rl;

		//Lines to send are read from the keyboard
		BufferedReader bis = new BufferedReader(new InputStreamReader(System.in));

		while(true){
			System.out.print("Enter a line: ");
			l = bis.readLine();
			System.out.println(l);

			usbd1.usbdTransmitString(l);

			rl = usbd1.usbdReadline(30000);
			System.out.println("Other side sent back: " + rl);


		}
	}

}
