/*
 * STAND-IN: not the FTDI driver. A small replacement for the driver classes
 * that usbd.USBD and ui.DeviceTerminal call (no registry serves them), so that
 * the program runs without the T.O.V.A. USB device. Called members only.
 */
package com.ftdichip.ftd2xx;

public final class Service {
    private Service() { }

    /** @return the attached devices: the one simulated T.O.V.A. USB device */
    public static Device[] listDevices() throws FTD2xxException {
        // Unlike the driver, which lists whichever FTDI devices are plugged in, this list never
        // changes.
        return new Device[] { Device.ATTACHED };
    }
}
