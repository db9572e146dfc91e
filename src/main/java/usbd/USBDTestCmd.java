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

		USBD usbd = new USBD();

		String line;
		String reply;

		//Lines to send are read from the keyboard
		BufferedReader keyboard = new BufferedReader(new InputStreamReader(System.in));

		while(true){
			System.out.print("Enter a line: ");
			line = keyboard.readLine();
			if (line == null) break; // end of input
			System.out.println(line);

			// the device acts on a line when its line end comes
			usbd.usbdTransmitString(line + "\r\n");

			// its reply lines, up to its OK or error (none yet when it waits for data lines)
			do {
				reply = usbd.usbdReadline(5000);
				System.out.println("Other side sent back: " + reply);
			} while (reply != null && !reply.equals("OK") && !reply.startsWith("Error: "));
		}
	}

}
