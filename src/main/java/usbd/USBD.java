package usbd;

import com.ftdichip.ftd2xx.DataBits;
import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.DeviceDescriptor;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.ftdichip.ftd2xx.FlowControl;
import com.ftdichip.ftd2xx.Parity;
import com.ftdichip.ftd2xx.Port;
import com.ftdichip.ftd2xx.Service;
import com.ftdichip.ftd2xx.StopBits;

import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;
import data.TovaEvent;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.zip.CRC32;

import util.I18N;

/**
 * Talks to the first FTDI device found. Each commandGeneral call opens the device, clears pending
 * lines, sends, reads until "OK" and closes it again.
 */
public class USBD {
    public enum UserType {
        CLINICAL,
        SCREENING,
        RESEARCH,
        SCHOOL;

        /**
         * The lowercase names are the exact strings the device sends, e.g. CLINICAL as "clinical".
         */
        public String  toLC() {
            return this.toString().toLowerCase();
        }
    }
    
    public enum ScreenTypes {
    	BLANK_SCREEN_TYPE("blank"),
    	SOLID_SCREEN_TYPE("solid"),
    	TEST_0x55_SCREEN_TYPE("0x55"),
    	TEST_0xAA_SCREEN_TYPE("0xAA"),
    	
    	TVF_SCREEN_TYPE("tvf"),
    	TVT_SCREEN_TYPE("tvt"),
    	TVN_SCREEN_TYPE("tvn"),
    	
    	ONE_SCREEN_TYPE("one"),
    	TWO_SCREEN_TYPE("two"),
    	THREE_SCREEN_TYPE("three"),
    	TOVA_LOGO_SCREEN_TYPE("tova");
    	
    	/**
    	 * Sent as the parameter line of the "screen" command.
    	 */
    	public String screenString;
    	private ScreenTypes(String value) { this.screenString = value; }
    };

    public enum Status {
        NONE, CALIBRATING, WAITING, READY, PROGRESS, PAUSED, ERROR, FINISHED, CREDITED;
        public String toLC() { return this.toString().toLowerCase(); }
        /**
         * An overload, not Object.equals: compares a device string with the lowercase name. A null
         * argument throws.
         */
        public boolean equals(String status) { return status.equals(this.toLC()); }
    };

    /**
     * Set in open() together with 8 data bits, one stop bit, no parity and no flow control.
     */
    private static int speed = 115200;

    private final Device device;

    /**
     * Holds a partly received line until its \r arrives; a timed-out read leaves the partial text
     * here for the next call.
     */
    private StringBuffer partialReadBuffer = new StringBuffer("");

    /**
     * Shared by all instances; SimpleDateFormat is not safe for concurrent use, so formatting must
     * stay on one thread at a time.
     */
    static DateFormat fmtTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static DateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");
    
    /*******************************************************************************************************************
     * Use this method to send one character
     * 
     * @param c
     *            The character to send
     * @throws Exception
     */
    public void usbdTransmitChar(char c) throws Exception {
        usbdTransmitString(c + "");
    }

    /*******************************************************************************************************************
     * Use this method to send a character string
     * 
     * @param stringToSend
     *            The string to send over USB to the remote device
     * @throws Exception
     */
    public void usbdTransmitString(String stringToSend) throws Exception {
        for (int i = 0; i < stringToSend.length(); i++) {
            // Each character waits until the transmit queue is empty, polling every 10 ms.
            while (device.getTransmitQueueStatus() > 0) {
                Thread.sleep(10);
            }
            device.write(stringToSend.charAt(i));
        }
    }

    /*******************************************************************************************************************
     * Send a command line to the remote device without reading a reply, retrying on retryable errors
     * 
     * @param cmd command to send
     * @throws Exception
     *******************************************************************************************************************/
    public void sendCommand(String cmd) throws Exception {
        // Neither opens the device nor reads a reply; the caller must have opened it. Up to 3
        // attempts, retrying only on USBDRetryableException.
        int maxRetrys = 3;
        for (int curRetry = 1; curRetry <= maxRetrys; curRetry++) {
            try {
                flushFIFOs();
                usbdTransmitString(cmd + "\r\n");
                System.out.println("Sending: '" + cmd + "'");
                return;
            } catch (USBDRetryableException e) {
                if (curRetry == maxRetrys) {
                    System.err.println("More than " + curRetry + " CRC retries!");
                    throw e;
                }
                System.out.println(I18N.__("WARNING: Got an exception while interacting with USB device, retrying: ") + e.toString());
            }
        }
    }

    /*******************************************************************************************************************
     * Read one line of text from the remote device
     * 
     * @throws Exception
     */
    public String usbdReadline(long timeout) throws Exception {
        // Polls without sleeping. A line ends at \r and \n is dropped, so "OK\r\n" yields "OK".
        // Returns null on timeout, checking at least once even for a zero timeout.
        long start = System.currentTimeMillis();
        long delta = 0;

        int ch;
        do {
            if (device.getReceiveQueueStatus() > 0) {
                ch = device.read();
                if (ch == '\n' || ch == '\r') {
                    if (ch == '\r') { // A line ends at \r; \n is ignored
                        String ret = partialReadBuffer.toString();
                        partialReadBuffer = new StringBuffer();
                        if (delta > 1000)
                            System.out.println("  Long response took " + delta);
                        return ret;
                    }
                } else {
                    partialReadBuffer.append((char) ch);
                }
            }

            delta = System.currentTimeMillis() - start;
        } while (delta < timeout);
        System.out.println("  Timeout! " + delta);
        return null;
    }

    /*******************************************************************************************************************
     * Send a string to the remote device, and wait for a reply. Returns the first line of the reply
     *******************************************************************************************************************/
    String commandChecked(String cmd) throws Exception {
        return commandChecked(cmd, null);
    }

    /*******************************************************************************************************************
     * Send a string and some information to the remote device, and wait for a reply. Returns the first line of the reply
     * 
     * @throws Exception
     *******************************************************************************************************************/
    String commandChecked(String cmd, String parameters) throws Exception {
        // Throws if the device answers "OK" with no line before it.
        return commandGeneral(cmd, parameters, 1).get(0);
    }

    /*******************************************************************************************************************
     * This routine is a wrapper around the send command, and it allows the user to communicate with the TOVA base unit via a terminal
     * @param cmd command to send to base unit
     * @return the text back from the base unit
     *******************************************************************************************************************/
    public Vector<String> sendTerminalCommand(String cmd) throws Exception {
        return commandGeneral(cmd, null, -1);
    }
    /*******************************************************************************************************************
     * Send a command with no parameters. This method doesn't expect a particular string to show up as a response
     *******************************************************************************************************************/
    void commandVoid(String cmd) throws Exception {
        commandVoid(cmd, null);
    }

    /*******************************************************************************************************************
     * Send a command with some information to the remote device. This method doesn't expect a particular string to show up as a response
     *******************************************************************************************************************/
    void commandVoid(String cmd, String parameters) throws Exception {
        commandGeneral(cmd, parameters, 0);
    }

    /*******************************************************************************************************************
     * Discard any bytes that are present and unread in the receive queue or the transmit queue
     * 
     * @throws Exception
     *******************************************************************************************************************/
    void flushFIFOs() throws Exception {
        // Sends blank lines and waits for an "OK" through up to 10 lines at 1 s each, twice over:
        // 20 s at most. After an "OK" it drains lines until 100 ms pass with none. Never fails
        // when no "OK" comes.
        for (int k = 0; k < 2; k++) {
            System.out.println("Sending newline...");
            usbdTransmitString("\r\n\r\n\r\n\r\n");
            for (int j = 0; j < 10; j++) {
                String line = usbdReadline(1000);
                if ((line != null) && line.equals("OK")) {
                    System.out.println("Got line back: '" + line + "'");
                    while ((line = usbdReadline(100)) != null);
                    // Drops any partial line left by the drain.
                    partialReadBuffer = new StringBuffer("");
                    return;
                }
            }
        }

        partialReadBuffer = new StringBuffer("");
    }

    /*******************************************************************************************************************
     * Open the device on USB for later actions
     * 
     * @throws Exception
     *******************************************************************************************************************/
    public void open() throws FTD2xxException, InterruptedException {
        device.open();
        // USB transfer sizes of 0x1000 (4096) bytes each way; the purges drop stale bytes left in
        // the buffers.
        device.setUSBParameters(0x1000, 0x1000);
        device.purgeTransmitBuffer();
        device.purgeReceiveBuffer();

        Port port = device.getPort();
        port.setBaudRate(speed);
        port.setDataCharacteristics(DataBits.DATA_BITS_8, StopBits.STOP_BITS_1, Parity.NONE);
        port.setFlowControl(FlowControl.NONE);
        port.setRTS(false);
        port.setDTR(false);

        // Waits 100 ms after setup before the first write.
        Thread.sleep(100);
    }

    /*******************************************************************************************************************
     * Close the device that is open on USB
     * 
     * @throws Exception
     *******************************************************************************************************************/
    public void close() throws FTD2xxException {
        device.close();
    }

    /*******************************************************************************************************************
     * Send a block of data to the remote device. Note that this method does not do any special checking for newline characters so it is up to the caller to ensure that
     * the data contains the proper magic bytes
     * 
     * @throws Exception
     *******************************************************************************************************************/
    Vector<String> commandGeneral(String cmd, String data, int numLinesToReadBack) throws Exception {
        // Opens here and always closes in finally. Each attempt flushes and restarts the reply
        // list, so a retry resends command and data. Up to 3 attempts on USBDRetryableException;
        // any other exception ends the call at once.
        open();
        final int maxRetrys = 3;
        Vector<String> ret = null;
        try {
            for (int curRetry = 1; curRetry <= maxRetrys; curRetry++) {
                try {
                    flushFIFOs();

                    ret = new Vector<>();

                    usbdTransmitString(cmd + "\r\n");
                    System.out.println("Sending: '" + cmd + "'");

                    CRC32 crc32 = new CRC32();
                    if (data != null) {
                        // Send CRC32. It is calculated over the data with a newline put in front of it
                        // and a trailing newline removed
                        crc32.update(("\n" + data.replaceAll("\n$", "")).getBytes());
                        // E.g. data "5\r\n" is checksummed as "\n5\r": only the trailing \n is
                        // dropped. getBytes uses the platform charset.
                        long crc = crc32.getValue();

                        System.out.println("Sending: '" + data + "'");
                        usbdTransmitString(data);

                        System.out.println("Sending: '" + crc + "'");
                        // The CRC goes as a decimal line after the raw data, which is sent without
                        // an added line end.
                        usbdTransmitString(crc + "\r\n");
                    }
                    while (true) {
                        // Each line may take up to 10 s; no line at all raises
                        // USBDNullResponseException.
                        String s = usbdReadline(10000);
                        if (s == null) {
                            throw new USBDNullResponseException();
                        }
                        System.out.println("Rcvd: '" + s + "'");

                        // A line starting "Error: " ends the attempt with the device's message.
                        if (s.startsWith("Error: ")) {
                            throw new USBDErrorException(s);
                        } else if (s.equals("OK")) {
                            // A checksum is only present when more than one line came back; it is the last line before OK
                            if (ret.size() > 1) {
                                // Compare CRC
                                String sum = ret.remove(ret.size() - 1);
                                long crc;
                                try {
                                    crc = Long.parseLong(sum);
                                } catch (NumberFormatException e) {
                                    throw new USBDUnexpectedResponseException("Expected checksum: " + sum);
                                }
                                // The reply CRC covers each remaining line plus "\r\n": for
                                // "a","b","123" it is over "a\r\nb\r\n" and must equal 123. A
                                // one-line reply is never checked.
                                crc32.reset();
                                for (String line : ret)
                                    crc32.update((line + "\r\n").getBytes());
                                if (crc32.getValue() != crc) {
                                    throw new USBDCRCException(crc, crc32.getValue());
                                }
                            }
                            return ret;
                        } else {
                            ret.add(s);
                        }
                    }
                } catch (USBDRetryableException e) {
                    if (curRetry == maxRetrys) {
                        System.err.println("More than " + curRetry + " CRC retries!");
                        throw e;
                    }
                    System.out.println(I18N.__("WARNING: Got an exception while interacting with USB device, retrying: ") + e.toString());
                }
            }

            return ret;
        } finally {
            close();
        }
    }

    /**
     * Does not open the device. A missing native library surfaces as a plain Exception; no device
     * gives USBDDeviceMissingException.
     */
    public USBD() throws Exception {
        Device[] usbds;

        try {
            usbds = Service.listDevices();
        } catch (UnsatisfiedLinkError e) {
            throw new Exception(e);
        } catch (java.lang.NoClassDefFoundError e) {
            throw new Exception(e);
        }

        if (usbds.length == 0) {
            throw new USBDDeviceMissingException(I18N.__("No FTDI devices found."));
        }

        // Only the first device is used when several are attached.
        device = usbds[0];

        DeviceDescriptor descriptor = device.getDeviceDescriptor();
        System.out.println(I18N.__("Manufacturer: ") + descriptor.getManufacturer());
        System.out.println(I18N.__("Serial Number: ") + descriptor.getSerialNumber());
        System.out.println(I18N.__("Product Description: ") + descriptor.getProductDescription());
        System.out.println(I18N.__("Found FDTI device ") + device.toString());
    }

    static String dateStamp(Calendar date) {
        return fmtDate.format(date.getTime());
    }

    static String timeStamp(Calendar date) {
        return fmtTime.format(date.getTime());
    }

    public String getSerialNumber() throws Exception {
        return commandChecked("serial");
    }

    public UserType getUserType() throws Exception {
        String reply = commandChecked("user");

        /*
         * This implementation uses the lowercase conversion of each enumerated type, and throws an exception if the user type that is sent by the device does not match
         * the strings available on the enumerated type.
         */
        for (UserType ut : UserType.values()) {
            if (reply.equals(ut.toLC())) {
                return ut;
            }
        }

        throw new Exception("ERROR: Unable to map usertype '" + reply + "' indicated by device to an enum");
    }

    /**
     * Get the types of sessions that the device is licensed for
     * 
     * @return string of session types
     * @throws Exception
     */
    public String[] getSessionTypes() throws Exception {
        // An empty reply gives one empty string, not an empty array.
        return commandChecked("sessiontypes").split(",");
    }

    /*
     * Return data from getsession command as a vector of strings
     */
    public Vector<String> getSession() throws Exception {
        return commandGeneral("getsession", null, 6);
    }
    public String getPracticeSession() throws Exception {
        return commandChecked("getpractice");
    }
    /*
     * Return data from getptesession command as a vector of strings
     */
    public Vector<String> getPTESession() throws Exception {
        return commandGeneral("getptesession", null, 3);
    }
    /***************************************************************************************************************
     * Send PTE session information to the remote device so that it can store it for later
     *
     * @param pteSessionDataToStore session information to pass to remote device
     *
     * @throws Exception
     **************************************************************************************************************/
    public void storePTEInfo(String pteSessionDataToStore) throws Exception {
        StringBuffer sb = new StringBuffer();

        // Payload is "1", the data length in chars, then the data: "abc" goes as
        // "1\r\n3\r\nabc\r\n".
        sb.append("1\r\n");
        sb.append(pteSessionDataToStore.length() + "\r\n");
        sb.append(pteSessionDataToStore + "\r\n");
        commandVoid("storepteinfo", sb.toString());
    }
    /*
     * Return data from getpteinfo command as a vector of strings
     */
    public Vector<String> getPTEInfo() throws Exception {
        return commandGeneral("getpteinfo", null, 3);
    }
    /*******************************************************************************************************************
     * Given an amount in ms, convert it to the s.sss format that the base unit accepts
     *
     * @param ms Interval in whole milliseconds
     * @return string suitable for TOVA
     *******************************************************************************************************************/
    private static String interval(int ms) {
        // E.g. 500 gives "0.5", 2000 gives "2.0", -200 gives "-0.2".
        return Float.toString(ms / 1000f);
    }

    private static int indexOfEvent(TovaEvent[] events, TovaEvent which)
    {
        for (int i = 0; i < events.length; i++)
        {
            // Identity check; the index is the position in values(), the order the codes are sent
            // in.
            if (events[i] == which)
                return i;
        }
        throw new RuntimeException(I18N.__("Unknown event! ") + which.getCode());
    }
    /*******************************************************************************************************************
     * Tell the remote device to start a new practice session, using the session information passed in
     *
     * @param test
     *            session information to pass to remote device
     *
     * @throws Exception
     *******************************************************************************************************************/
    public void newPracticeSession(TestInfo test) throws Exception {
        int format = test.getFormat();
        // The device and TestPattern see format 0; the real format is restored even if sending
        // fails.
        test.setFormat(0);
        try {
            newSessionInternal("newpracticesession", test);
        } finally {
            test.setFormat(format);
        }
    }
    /*******************************************************************************************************************
     * Tell the remote device to start a new session, using the session information passed in
     *
     * @param test
     *            session information to pass to remote device
     *
     * @throws Exception
     *******************************************************************************************************************/
    public void newSession(TestInfo test) throws Exception {
        newSessionInternal("newsession", test);
    }
    /**
     * Data is four lines: "1", the subject line, the event codes in values() order, and the
     * schedule of "delay,eventIndex" entries joined by ";" with delays in seconds.
     */
    private void newSessionInternal(String command, TestInfo test) throws Exception {
        SubjectInfo s = test.getSubject();

        StringBuffer sb = new StringBuffer();

        // Header line magic and format 1
        sb.append("1\r\n");

        // Patient information
        sb.append(s.getSubject() + ",");
        sb.append(test.getSession() + ",");
        sb.append(timeStamp(test.getDate()) + ",");
        sb.append(dateStamp(s.getBirthDate()) + ",");
        sb.append((s.isMale() ? "m" : "f") + "\r\n");

        // Events (event codes are given to base unit)
        TovaEvent[] events = TovaEvent.values();
        for (TovaEvent te : events) {
            sb.append(te.getCode()).append(",");
        }
        // Drops the comma after the last code.
        sb.deleteCharAt(sb.length() - 1);
        sb.append("\r\n");

        // Test configuration
        int focusTime = test.getOffTime() - test.getOnTime();
        
        final String countdownDelay = "2.0,";
        final String noDelay = "0.0,";
        
        // With onTime 100, offTime 2000, isi 2000: first "0.1,", focus "1.9,", rest "0.1,", final
        // "0.0". Focus plus rest always adds up to the ISI between stimuli.
        String first = interval(test.getOnTime()) + ",";
        String rest = interval(test.getIsi() - focusTime) + ",";
                
        String stim = first;
        String focus = interval(focusTime) + ",";
        
        sb.append(noDelay+indexOfEvent(events,TovaEvent.TOVA_COUNT_THREE) + ";");
        sb.append(countdownDelay+indexOfEvent(events,TovaEvent.TOVA_COUNT_TWO) + ";");
        sb.append(countdownDelay+indexOfEvent(events,TovaEvent.TOVA_COUNT_ONE) + ";");
        sb.append(countdownDelay+indexOfEvent(events,TovaEvent.TOVA_START) + ";");
        
        // Auditory tests get an immediate visual focus event
        if (!test.isVisual())
        	sb.append(noDelay+indexOfEvent(events,TovaEvent.TOVA_VISUAL_FOCUS) + ";");
        
        // Visual tests go back to the focus event after each stimulus; auditory tests send the
        // auditory off event.
        String eventOff = Integer.toString(indexOfEvent(events,test.isVisual() ? TovaEvent.TOVA_VISUAL_FOCUS : TovaEvent.TOVA_AUDITORY_OFF));
        String eventTarget = Integer.toString(indexOfEvent(events,test.isVisual() ? TovaEvent.TOVA_VISUAL_TARGET : TovaEvent.TOVA_AUDITORY_TARGET));
        String eventNontarget = Integer.toString(indexOfEvent(events,test.isVisual() ? TovaEvent.TOVA_VISUAL_NONTARGET : TovaEvent.TOVA_AUDITORY_NONTARGET));

        TestPattern p = TestPattern.getForTest(test);

        // The schedule starts with the off event at zero delay.
        sb.append(interval(0) + "," + eventOff + ";");

        for (int i = 0; i < p.size(); i++) {
            sb.append(stim + (p.isTarget(i) ? eventTarget : eventNontarget) + ";");
            sb.append(focus + eventOff + ";");
            // Only the first stimulus uses onTime; later ones use rest.
            stim = rest;
        }

        // The last delay, ISI minus off time, leads to the stop event.
        sb.append(interval(test.getIsi() - test.getOffTime()) + "," + indexOfEvent(events,TovaEvent.TOVA_STOP));

        sb.append("\r\n");

        commandVoid(command, sb.toString());
    }

    /****************************************************************************************************************
     * Adjust the volume of the audio output on the device.
     *
     * @param newVolume
     *            New volume setting to use
     * @throws Exception
     ****************************************************************************************************************/
    public void setAudioVolume(int newVolume) throws Exception {
        // Clamped to 0..10: 15 sends 10, -3 sends 0.
        newVolume = Math.min(10, Math.max(newVolume, 0));
        commandVoid("setvolume", newVolume + "\r\n");
    }

    public void waitForButtonPress() throws Exception {
        commandVoid("wait");
    }

    public Vector<String> getKeyspaceOffsets() throws Exception {
        return commandGeneral("getkeyspaceoffsets", null, 2);
    }

    public void mux(boolean on) throws Exception {
        commandVoid("mux " + (on ? "on" : "off"));
    }

    public void vmux(boolean on) throws Exception {
        commandVoid("vmux " + (on ? "on" : "off"));
    }

    public void amux(boolean on) throws Exception {
        commandVoid("amux " + (on ? "on" : "off"));
    }

    public void screen(ScreenTypes st) throws Exception {
    	commandGeneral("screen", st.screenString + "\r\n", 0);
    }

    public void toneTargetOn() throws Exception {
        commandVoid("tonetargeton");
    }

    public void toneNonTargetOn() throws Exception {
        commandVoid("tonenontargeton");
    }

    public void toneOff() throws Exception {
        commandVoid("toneoff");
    }

    public void fakeResponses(boolean on) throws Exception {
        commandVoid("fakeresponse " + (on ? "on" : "off"));
    }

    /* This is a raw interface for base-user application code that needs unknown status */
    public String getStatusRaw() throws Exception {
        return commandChecked("getstatus");
    }

    public Status getStatus() throws Exception {
        String[] s = getStatusRaw().split(" ");

        // A reply like "progress 3" sets statusCode to 3; any other word count leaves the last
        // code. A non-numeric second word throws.
        if (s.length == 2) {
            statusCode = Integer.parseInt(s[1]);
        }

        for (Status t : Status.values()) {
            if (t.equals(s[0])) {
                return t;
            }
        }

        // An unknown status word gives null.
        return null;
    }

    int statusCode;
    public int getStatusCode() { return statusCode; }

    public void pause() throws Exception {
        commandVoid("pause");
    }

    public void startCalibration() throws Exception {
        commandVoid("startcalibration");
    }

    public String getCalibration() throws Exception {
        return commandChecked("getcalibration");
    }

    private void startSession(String sessionType) throws Exception {
        String data = timeStamp(new GregorianCalendar()) + "\r\n" + sessionType + "\r\n";
        commandVoid("startsession", data);
    }

    public void startPracticeSession(String sessionType) throws Exception {
        String data = timeStamp(new GregorianCalendar()) + "\r\n"
                + sessionType + "\r\n";
        commandVoid("startpractice", data);
    }

    public void startUsbdSession() throws Exception {
        startSession("usbd");
    }

    public void startPteSession() throws Exception {
        startSession("pte");
    }

    public void setScalingFactors(int horizontal, int vertical) throws Exception {
        // Each is clamped to 0..300, e.g. 350 sends 300.
        horizontal = Math.min(300, Math.max(horizontal, 0));
        vertical = Math.min(300, Math.max(vertical, 0));
        commandVoid("setscalingfactor", horizontal + "\r\n" + vertical + "\r\n");
    }

    public String getVersion() throws Exception {
        return commandChecked("version");
    }
    

    /*******************************************************************************************************************
     * Asks the remote device to stop USBD procedures and go back to its main screen
     * 
     * @throws Exception
     *******************************************************************************************************************/
    public void stop() throws Exception {
        commandVoid("stop");
    }

    /*******************************************************************************************************************
     * Asks the remote device to return from a paused state and continue presenting the current test
     * 
     * @throws Exception
     *******************************************************************************************************************/
    public void resume() throws Exception {
        commandVoid("resume");
    }

    /*******************************************************************************************************************
     * Resets the remote device
     * 
     * @throws Exception
     *******************************************************************************************************************/
    public void reset() throws Exception {
        // Bypasses commandGeneral: one reply line is awaited up to 10 s and ignored, with no retry
        // or error check.
        open();
        try {
            flushFIFOs();

            usbdTransmitString("reset\r\n");
            usbdReadline(10000);
        } finally {
            close();
        }
    }

    public int getRemainingCredits() throws Exception {
        // A non-numeric reply throws NumberFormatException.
        return Integer.parseInt(commandChecked("credit"));
    }

    public void normalOrder(int count) throws Exception {
        commandVoid("normalorder", count + "\r\n");
    }

    public Vector<String> getMessages(int skip) throws Exception {
    	Vector<String> r = commandGeneral("getmessages", skip + "\r\n", -1);
    	for (String s : r) {
    		System.out.println("Got back message: " + s);
    	}
    	return r;
    }

    public void acceptMessage(int tag, int msg) throws Exception {
        commandVoid("acceptmessage", tag + "\r\n" + msg + "\r\n");
    }

    /*  commands used for firmware update */
    /**
     * Clear the temporary flash space that holds a new firmware image
     *
     * @throws Exception
     */
    public void clearflashfirmwaretempspace() throws Exception  {
        commandVoid("clearflashfirmwaretempspace");
    }

    /**
     * Chunk the file that is passed in over into the base unit temporary space that can handle a new firmware image
     * @param newFirmwareFile full path and filename of the firmware file to be loaded
     * @throws Exception
     */
    public void loadflashfirmwareupdate(File newFirmwareFile) throws Exception {
        // Sends the file in 256-byte chunks, each as its start offset and up to 512 hex digits. A
        // 600-byte file takes three commands at offsets 0, 256 and 512, the last with 88 bytes.
        final int maxbuffersize = 256;

        long firmwareFileSize = newFirmwareFile.length();
        FileInputStream fis = new FileInputStream(newFirmwareFile);

        try {
            long flashOffsetStartByte = 0;
            int v = 0, i = 0;
            while (i < firmwareFileSize) {
                StringBuffer tempHexBuffer = new StringBuffer();
                int j = 0;
                for (j = 0; j < maxbuffersize && i < firmwareFileSize; j++, i++) {
                    v = fis.read();

                    if (v != -1) {
                        // Pads each byte to two hex digits, e.g. 10 becomes "0a".
                        if (v < 0x10) {
                            tempHexBuffer.append("0");
                        }
                        tempHexBuffer.append(Integer.toHexString(v));
                    }
                }

                String cmd = flashOffsetStartByte + "\r\n" + tempHexBuffer + "\r\n";
                System.out.println("Would send command data " + cmd);
                // Each chunk opens and closes the device through commandGeneral.
                commandGeneral("loadflashfirmwareupdate", cmd, 0);

                flashOffsetStartByte += j;
            }
        } finally {
            fis.close();
        }
    }

    /**
     * CRC32 over every byte of the file, reading one byte per call.
     */
    private long getFileChecksum(File fileToChecksum) throws Exception {
        CRC32 cksum = new CRC32();

        FileInputStream fis = new FileInputStream(fileToChecksum);
        int r;
        while ((r = fis.read()) >= 0)
            cksum.update(r);
        fis.close();

        return cksum.getValue();
    }

    /**
     * Send the checksum and length of the new firmware image so the device can verify the copy it received.
     * 
     * @param newFirmwareFile the new firmware image file
     * @throws Exception
     */
    public void validatenewfirmwareimage(File newFirmwareFile) throws Exception {
        long fileChecksum = getFileChecksum(newFirmwareFile);
        System.out.println("Calculated checksum of " + newFirmwareFile + " to be " + fileChecksum);

        // Checksum and length go as decimal lines.
        String data = fileChecksum + "\r\n" + newFirmwareFile.length() + "\r\n";
        commandGeneral("validatenewfirmwareimage", data, 0);
    }
    /**
     * Simply tell the device that a firmware update should be attempted, and then wait a few seconds for it
     * to reply
     *
     * @param newFirmwareFile the new firmware image file
     * @throws Exception
     */
    public void updateFirmware(File newFirmwareFile) throws Exception {
        long fileChecksum = getFileChecksum(newFirmwareFile);

        String data = fileChecksum + "\r\n" + newFirmwareFile.length() + "\r\n";
        commandGeneral("updatefirmware", data, 0);

        // Waits 4 s after the reply, with the device already closed, before returning.
        Thread.sleep(4000);
    }

    /* This resets the count of the button press */
    public void resetButtonPressCount() throws Exception {
        commandVoid("resetbuttonpresscount");
    }

    /* This gets the count of the button press */
    public int getButtonPressCount() throws Exception {
        final String count = commandChecked("getbuttonpresscount");
        return Integer.parseInt(count);
    }
}
