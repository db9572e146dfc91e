/*
 * STAND-IN: not the FTDI driver. A small replacement for the driver classes
 * that usbd.USBD and ui.DeviceTerminal call (no registry serves them), so that
 * the program runs without the T.O.V.A. USB device. Called members only.
 */
package com.ftdichip.ftd2xx;

public class DeviceDescriptor {
    private final String manufacturer;
    private final String serialNumber;
    private final String productDescription;

    DeviceDescriptor(String manufacturer, String serialNumber, String productDescription) {
        this.manufacturer = manufacturer;
        this.serialNumber = serialNumber;
        this.productDescription = productDescription;
    }

    public String getManufacturer() { return manufacturer; }
    public String getSerialNumber() { return serialNumber; }
    public String getProductDescription() { return productDescription; }
}
