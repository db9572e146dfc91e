/*
 * STAND-IN: not the FTDI driver. A small replacement for the driver classes
 * that usbd.USBD and ui.DeviceTerminal call (no registry serves them), so that
 * the program runs without the T.O.V.A. USB device. Called members only.
 */
package com.ftdichip.ftd2xx;

public final class Service {
    private Service() { }

    /** @return the attached devices: none yet (the simulated device comes with its own issue) */
    public static Device[] listDevices() throws FTD2xxException {
        return new Device[0];
    }
}
