/*
 * STAND-IN: not the FTDI driver. A small replacement for the driver classes
 * that usbd.USBD and ui.DeviceTerminal call (no registry serves them), so that
 * the program runs without the T.O.V.A. USB device. Called members only.
 */
package com.ftdichip.ftd2xx;

import java.io.OutputStream;

/** The stand-in device: carries bytes between the program and the device. */
public abstract class Device {
    private final Port port = new Port();

    public abstract void open() throws FTD2xxException;
    public abstract void close() throws FTD2xxException;
    public abstract DeviceDescriptor getDeviceDescriptor() throws FTD2xxException;
    public abstract void write(int b) throws FTD2xxException;
    public abstract OutputStream getOutputStream() throws FTD2xxException;
    public abstract int read() throws FTD2xxException;
    public abstract int getReceiveQueueStatus() throws FTD2xxException;

    public int getTransmitQueueStatus() throws FTD2xxException { return 0; }
    public void setUSBParameters(int inTransferSize, int outTransferSize) throws FTD2xxException { }
    public void purgeTransmitBuffer() throws FTD2xxException { }
    public void purgeReceiveBuffer() throws FTD2xxException { }
    public Port getPort() throws FTD2xxException { return port; }
}
