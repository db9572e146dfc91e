/*
 * STAND-IN: not the FTDI driver. A small replacement for the driver classes
 * that usbd.USBD and ui.DeviceTerminal call (no registry serves them), so that
 * the program runs without the T.O.V.A. USB device. Called members only.
 */
package com.ftdichip.ftd2xx;

/** Serial settings of the stand-in device; it keeps them and nothing more. */
public class Port {
    private int baudRate;
    private DataBits dataBits;
    private StopBits stopBits;
    private Parity parity;
    private FlowControl flowControl;
    private boolean rts;
    private boolean dtr;

    public void setBaudRate(int baudRate) { this.baudRate = baudRate; }
    public void setDataCharacteristics(DataBits dataBits, StopBits stopBits, Parity parity) {
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }
    public void setFlowControl(FlowControl flowControl) { this.flowControl = flowControl; }
    public void setRTS(boolean rts) { this.rts = rts; }
    public void setDTR(boolean dtr) { this.dtr = dtr; }
}
