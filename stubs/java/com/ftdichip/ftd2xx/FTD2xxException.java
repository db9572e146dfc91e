/*
 * STAND-IN: not the FTDI driver. A small replacement for the driver classes
 * that usbd.USBD and ui.DeviceTerminal call (no registry serves them), so that
 * the program runs without the T.O.V.A. USB device. Called members only.
 */
package com.ftdichip.ftd2xx;

@SuppressWarnings("serial")
public class FTD2xxException extends java.io.IOException {
    public FTD2xxException(String message) { super(message); }
}
