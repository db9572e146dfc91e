/*
 * STAND-IN: not the FTDI driver. A small replacement for the driver classes
 * that usbd.USBD and ui.DeviceTerminal call (no registry serves them), so that
 * the program runs without the T.O.V.A. USB device. Called members only.
 * The one device that Service lists is a simulated T.O.V.A. USB device
 * (TovaSimulator): what it answers is computed from what the program sends.
 */
package com.ftdichip.ftd2xx;

import java.io.OutputStream;

/** The stand-in device: carries bytes between the program and the simulated T.O.V.A. device. */
public class Device {
    /** The simulated device, the only one attached. */
    static final Device ATTACHED = new Device(new TovaSimulator());

    private final Port port = new Port();
    private final TovaSimulator tova;

    Device(TovaSimulator tova) { this.tova = tova; }

    public void open() throws FTD2xxException { }
    public void close() throws FTD2xxException { }

    public DeviceDescriptor getDeviceDescriptor() throws FTD2xxException {
        return new DeviceDescriptor("The TOVA Company (simulated)", TovaSimulator.SERIAL,
                "T.O.V.A. USB Device (simulated)");
    }

    /** Sends one byte (the low 8 bits of b) to the device. */
    public void write(int b) throws FTD2xxException {
        tova.receive((char) (b & 0xff));
    }

    public OutputStream getOutputStream() throws FTD2xxException {
        return new OutputStream() {
            @Override
            public void write(int b) throws FTD2xxException {
                Device.this.write(b);
            }
        };
    }

    /** @return the next byte the device sent, or -1 when none is waiting */
    public int read() throws FTD2xxException {
        return tova.read();
    }

    /** @return the number of bytes the device sent that wait to be read */
    public int getReceiveQueueStatus() throws FTD2xxException {
        int n = tova.available();
        if (n == 0) {
            // asking the driver takes a moment; callers poll this in a loop
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return n;
    }

    public int getTransmitQueueStatus() throws FTD2xxException { return 0; }
    public void setUSBParameters(int inTransferSize, int outTransferSize) throws FTD2xxException { }
    public void purgeTransmitBuffer() throws FTD2xxException { }
    public void purgeReceiveBuffer() throws FTD2xxException { tova.purgeReplies(); }
    public Port getPort() throws FTD2xxException { return port; }

    @Override
    public String toString() { return "simulated T.O.V.A. USB device " + TovaSimulator.SERIAL; }

    // For tests only: no program code calls these.

    /** Sets the simulated device's remaining credits (0 when it starts). */
    public static void setSimulatedCredits(int credits) { ATTACHED.tova.setCredits(credits); }

    /** Makes the simulated device's clock run factor times as fast as real time (1 when it starts). */
    public static void setSimulatedSpeed(double factor) { ATTACHED.tova.setSpeed(factor); }

    /** Makes the simulated device send a wrong checksum with its next count checksummed replies. */
    public static void corruptNextChecksums(int count) { ATTACHED.tova.corruptChecksums(count); }
}
