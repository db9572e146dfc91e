/*
 * STAND-IN: not the FTDI driver. A small replacement for the driver classes
 * that usbd.USBD and ui.DeviceTerminal call (no registry serves them), so that
 * the program runs without the T.O.V.A. USB device. Called members only.
 */
package com.ftdichip.ftd2xx;

public enum Parity {
    NONE, ODD, EVEN, MARK, SPACE
}
