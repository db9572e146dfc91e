package usbd;

import java.io.File;

import ui.ExceptionDialog;

/**
 * This class is a test of the USBD
 * flash update process.
 *
 *
 */
public class USBDTestFlashUpdate
{

	/**
	 * Main
	 */
	public static void main(String[] args) {

		USBD usbd1 = null;

		File newFirmwareFile ;

		try
		{
			usbd1 = new USBD();

			newFirmwareFile = new File("../usbd/src/usbd_v1.0/usbd.update.usbd.cksumed.bin");

			usbd1.clearflashfirmwaretempspace();
			Thread.sleep(3000);
			usbd1.loadflashfirmwareupdate(newFirmwareFile);
			usbd1.validatenewfirmwareimage(newFirmwareFile);
			usbd1.updateFirmware(newFirmwareFile);

		}
		catch(Exception e)
		{
			new ExceptionDialog(e);
			return;
		}

	}

}
