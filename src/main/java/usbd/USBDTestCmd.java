package usbd;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * This test sends each line typed
 * on the keyboard to the USBD and prints
 * the lines it sends back. It ends at the end of input.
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
			if (l == null) break; // end of input
			System.out.println(l);

			// the device acts on a line when its line end comes
			usbd1.usbdTransmitString(l + "\r\n");

			// its reply lines, up to its OK or error (none yet when it waits for data lines)
			do {
				rl = usbd1.usbdReadline(5000);
				System.out.println("Other side sent back: " + rl);
			} while (rl != null && !rl.equals("OK") && !rl.startsWith("Error: "));
		}
	}

}
