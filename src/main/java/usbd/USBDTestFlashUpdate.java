/*
 * Updates the USBD firmware in order: it clears temporary flash space, waits three seconds, then
 * loads, validates and applies the image file.
 */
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

		USBD usbd = null;

		File newFirmwareFile ;

		try
		{
			usbd = new USBD();

			// This relative path resolves against the working directory.
			newFirmwareFile = new File("../usbd/src/usbd_v1.0/usbd.update.usbd.cksumed.bin");

			usbd.clearflashfirmwaretempspace();
			Thread.sleep(3000);
			usbd.loadflashfirmwareupdate(newFirmwareFile);
			usbd.validatenewfirmwareimage(newFirmwareFile);
			usbd.updateFirmware(newFirmwareFile);

		}
		catch(Exception e)
		{
			new ExceptionDialog(e);
			return;
		}

	}

}
