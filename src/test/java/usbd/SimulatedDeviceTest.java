package usbd;

import static org.junit.jupiter.api.Assertions.*;

import com.ftdichip.ftd2xx.Device;
import data.EventType;
import data.Response;
import data.SubjectInfo;
import data.TestEvent;
import data.TestInfo;
import data.TestPattern;
import data.TovaEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sessions and the protocol's error paths, through USBD, against the simulated device. */
class SimulatedDeviceTest {
    private USBD d;

    @BeforeAll
    static void eventTypes() {
        List<EventType> types = new ArrayList<>();
        // Registers every TovaEvent, so TestInfo can turn session events into responses.
        for (TovaEvent e : TovaEvent.values()) types.add(new EventType(e));
        TestInfo.setEventTypes(types);
    }

    @BeforeEach
    void device() throws Exception {
        // Each test starts with no credits and this speed; normal puts the defaults back for later
        // tests.
        Device.setSimulatedCredits(0);
        Device.setSimulatedSpeed(2000);
        d = new USBD();
        d.reset();
    }

    @AfterEach
    void normal() {
        Device.setSimulatedSpeed(1);
        Device.setSimulatedCredits(0);
        Device.corruptNextChecksums(0);
    }

    private static TestInfo test(boolean visual) {
        SubjectInfo s = new SubjectInfo();
        s.setSubject(42);
        s.setBirthDate(new GregorianCalendar(2010, 0, 1));
        s.setMale(true);
        TestInfo t = new TestInfo();
        t.setSubject(s);
        t.setSession(7);
        t.setDate(Calendar.getInstance());
        t.setVersion("8.0");
        t.setFormat(1);
        t.setVisual(visual);
        t.setIsi(2000);
        t.setOnTime(200);
        t.setOffTime(300);
        return t;
    }

    /**
     * Polls every 20 ms with no timeout, and returns the first status other than busy.
     */
    private USBD.Status waitWhile(USBD.Status busy) throws Exception {
        USBD.Status s;
        while ((s = d.getStatus()) == busy) Thread.sleep(20);
        return s;
    }

    /** The program's own parsing of the session: ui.LaunchTovaFrame.getSessionEvents, for the test's window. */
    @SuppressWarnings("unchecked")
    private static List<TestEvent> sessionEvents(USBD d, TestInfo test) throws Exception {
        // The private parser is reached by reflection. The frame is built only to call it and is
        // always disposed.
        ui.LaunchTovaFrame frame = new ui.LaunchTovaFrame(null, test);
        try {
            java.lang.reflect.Method events = ui.LaunchTovaFrame.class.getDeclaredMethod("getSessionEvents", USBD.class);
            events.setAccessible(true);
            return (List<TestEvent>) events.invoke(frame, d);
        } finally {
            frame.dispose();
        }
    }

    @Test
    void wholeSession() throws Exception {
        TestInfo test = test(true);
        d.startCalibration();
        assertEquals(USBD.Status.READY, waitWhile(USBD.Status.CALIBRATING));
        // With fake responses, every target trial gets exactly one response in 299 to 549 ms and
        // non-targets none, as the loop checks.
        d.fakeResponses(true);
        // Exactly one credit, so the finished session must leave 0.
        Device.setSimulatedCredits(1);
        d.newSession(test);
        d.startUsbdSession();
        assertEquals(USBD.Status.FINISHED, waitWhile(USBD.Status.PROGRESS));
        assertEquals(0, d.getRemainingCredits());

        test.setEvents(sessionEvents(d, test));
        assertEquals(3, test.getCalibrationTimes().size());
        // Three calibration times, and the calibration time must lie strictly between 10000 and
        // 20000.
        assertTrue(test.getCalibrationTime() > 10000 && test.getCalibrationTime() < 20000);
        List<Response> responses = test.getResponses();
        TestPattern pattern = TestPattern.getForTest(test);
        assertEquals(648, pattern.size());
        assertEquals(pattern.size(), responses.size());
        for (int i = 0; i < pattern.size(); i++) {
            Response r = responses.get(i);
            assertFalse(r.isInterrupt() || r.isError(), "trial " + i);
            assertEquals(pattern.isTarget(i) ? 1 : 0, r.getTime().size(), "trial " + i);
            if (pattern.isTarget(i)) {
                int rt = r.getTime().get(0);
                assertTrue(rt >= 299 && rt < 550, "trial " + i + ": " + rt);
            }
        }
    }

    @Test
    void stoppedSessionIsInterrupted() throws Exception {
        TestInfo test = test(false);
        Device.setSimulatedCredits(2);
        // This speed keeps the session in progress after half a second, as the next assertion
        // needs.
        Device.setSimulatedSpeed(50);
        d.newSession(test);
        d.startUsbdSession();
        Thread.sleep(500);
        assertEquals(USBD.Status.PROGRESS, d.getStatus());
        // stop returns with the status already FINISHED. The started session used one of the two
        // credits.
        d.stop();
        assertEquals(USBD.Status.FINISHED, d.getStatus());
        assertEquals(1, d.getRemainingCredits());
        List<TestEvent> events = sessionEvents(d, test);
        // A stopped session ends with TOVA_STOP, and its last response is an interrupt.
        assertTrue(events.get(events.size() - 1).getEvent().equals(TovaEvent.TOVA_STOP));
        test.setEvents(events);
        List<Response> responses = test.getResponses();
        assertTrue(responses.size() < 648);
        assertTrue(responses.get(responses.size() - 1).isInterrupt());
    }

    @Test
    void badChecksumIsRetried() throws Exception {
        // Two bad checksums in a row are retried through, but three raise USBDCRCException.
        Device.corruptNextChecksums(2);
        assertEquals(2, d.getKeyspaceOffsets().size());
        Device.corruptNextChecksums(3);
        assertThrows(USBDCRCException.class, d::getKeyspaceOffsets);
    }

    @Test
    void errorReplyThrows() throws Exception {
        USBDErrorException e = assertThrows(USBDErrorException.class, () -> d.sendTerminalCommand("nosuchcommand"));
        assertTrue(e.getMessage().startsWith("Error: "));
        assertEquals("SIM00001", d.getSerialNumber()); // and the next command goes through
    }

    @Test
    void nonTargetToneHasItsOwnCommand() throws Exception {
        // USBD logs what it sends to System.out; finally restores it even if the call throws.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(sent, true));
        try {
            d.toneNonTargetOn();
        } finally {
            System.setOut(out);
        }
        assertTrue(sent.toString().contains("Sending: 'tonenontargeton'"), sent.toString());
    }

    @Test
    void authorizationRefused() throws Exception {
        d.normalOrder(5);
        Vector<String> messages = d.getMessages(0);
        // After normalOrder(5), the last message ends with " 5".
        assertTrue(messages.get(messages.size() - 1).matches("\\d+ 5"));
        // A refused authorization throws and grants no credits.
        assertThrows(USBDErrorException.class, () -> d.acceptMessage(0x2A7354FC, 11));
        assertEquals(0, d.getRemainingCredits());
    }

    @Test
    void noTestWithoutCredits() throws Exception {
        assertEquals(0, d.getRemainingCredits());
        d.newSession(test(false));
        // Without credits, the start fails with this exact message and the status stays READY.
        USBDErrorException e = assertThrows(USBDErrorException.class, d::startUsbdSession);
        assertEquals("Error: no credits", e.getMessage());
        assertEquals(USBD.Status.READY, d.getStatus());
    }
}
