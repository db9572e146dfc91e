/*
 * STAND-IN: not the T.O.V.A. firmware. The simulated T.O.V.A. USB device behind the
 * stand-in FTDI driver classes: it speaks the line protocol that usbd.USBD expects
 * and computes its answers from what the program sends it. No real device, subject
 * or credit server is involved: credits start at 0 and every credit authorization
 * is refused.
 */
package com.ftdichip.ftd2xx;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * The protocol: a blank line is answered "OK". A command line (a word, maybe an
 * argument such as "mux on") is followed, for the commands in {@link #DATA_LINES},
 * by that many data lines and the CRC32 of "\n" + the data lines joined and ended
 * by "\r\n", less the final "\n". A command is answered by its reply lines, the
 * CRC32 of those lines (each with "\r\n") when there are more than one, then "OK";
 * or by one line "Error: ...". Reply lines end with "\r". A blank line in place of
 * a data line abandons the command. Times are kept in microseconds of the
 * device's own clock.
 */
final class TovaSimulator {
    static final String SERIAL = "SIM00001";
    static final String VERSION = "1.0 (simulated)";

    /** The commands that take data lines, and how many. */
    private static final Map<String, Integer> DATA_LINES = Map.ofEntries(
            Map.entry("newsession", 4), Map.entry("newpracticesession", 4),
            Map.entry("startsession", 2), Map.entry("startpractice", 2),
            Map.entry("setvolume", 1), Map.entry("screen", 1), Map.entry("setscalingfactor", 2),
            Map.entry("normalorder", 1), Map.entry("getmessages", 1), Map.entry("acceptmessage", 2),
            Map.entry("storepteinfo", 3), Map.entry("loadflashfirmwareupdate", 2),
            Map.entry("validatenewfirmwareimage", 2), Map.entry("updatefirmware", 2));
    private static final List<String> SCREENS = Arrays.asList(
            "blank", "solid", "0x55", "0xAA", "tvf", "tvt", "tvn", "one", "two", "three", "tova");
    private static final long CALIBRATION_TIME = 3000000;
    private static final String CALIBRATED = "0.016520,0.016480,0.016610";

    // the device's clock, which a test may make run faster
    private double speed = 1;
    private long simBase;
    private long realBase = System.nanoTime();

    // bytes to the program, and the line being received
    private final StringBuilder out = new StringBuilder();
    private int outPos;
    private final StringBuilder line = new StringBuilder();
    private boolean lastCR;
    private String command, argument;
    private List<String> data;

    // kept in the device's flash
    private int credits;
    private int corruptChecksums;
    private int deviceOffset, serverOffset, buttonPresses;
    private final List<String> messages = new ArrayList<>();
    private List<String> pteInfo;
    private byte[] firmware = new byte[0];
    private int firmwareLength;

    // kept until reset
    private boolean fakeResponses;
    private int volume = 5;
    private long calibrationEnd = -1;
    private String calibration = "0.000000";
    private Spec practiceSpec, sessionSpec, current;
    private Run run, lastPractice, lastPte;

    synchronized long now() {
        return simBase + (long) ((System.nanoTime() - realBase) / 1000 * speed);
    }

    synchronized void setSpeed(double factor) {
        if (!(factor > 0)) throw new IllegalArgumentException("speed must be positive: " + factor);
        simBase = now();
        realBase = System.nanoTime();
        speed = factor;
    }

    synchronized void setCredits(int n) { credits = n; }

    synchronized void corruptChecksums(int n) { corruptChecksums = n; }

    synchronized int available() { return out.length() - outPos; }

    synchronized int read() {
        if (outPos >= out.length()) return -1;
        char c = out.charAt(outPos++);
        if (outPos == out.length()) { out.setLength(0); outPos = 0; }
        return c;
    }

    synchronized void purgeReplies() { out.setLength(0); outPos = 0; }

    /** One byte from the program; a line ends at "\r", "\n" or "\r\n". */
    synchronized void receive(char c) {
        boolean lf = c == '\n';
        if (lf && lastCR) { lastCR = false; return; }
        lastCR = c == '\r';
        if (!lf && !lastCR) { line.append(c); return; }
        String l = line.toString();
        line.setLength(0);
        onLine(l);
    }

    private void onLine(String l) {
        if (command == null) {
            if (l.isBlank()) { reply(); return; }
            String[] words = l.trim().split("\\s+", 2);
            String name = words[0].toLowerCase();
            String arg = words.length > 1 ? words[1] : "";
            if (DATA_LINES.containsKey(name)) {
                command = name; argument = arg; data = new ArrayList<>();
            } else {
                execute(name, arg, List.of());
            }
            return;
        }
        if (l.isEmpty()) { command = null; reply(); return; }
        if (data.size() < DATA_LINES.get(command)) { data.add(l); return; }
        String name = command;
        command = null;
        CRC32 crc = new CRC32();
        crc.update(("\n" + String.join("\r\n", data) + "\r").getBytes(StandardCharsets.ISO_8859_1));
        try {
            if (Long.parseLong(l.trim()) != crc.getValue()) { error("bad CRC"); return; }
        } catch (NumberFormatException e) { error("bad CRC"); return; }
        List<String> d = new ArrayList<>();
        for (String s : data) d.add(s.trim());
        execute(name, argument, d);
    }

    private void reply(String... lines) {
        for (String s : lines) out.append(s).append('\r');
        if (lines.length > 1) {
            CRC32 crc = new CRC32();
            for (String s : lines) crc.update((s + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            long sum = crc.getValue();
            if (corruptChecksums > 0) { corruptChecksums--; sum = (sum + 1) & 0xffffffffL; }
            out.append(sum).append('\r');
        }
        out.append("OK\r");
    }

    private void error(String message) { out.append("Error: ").append(message).append('\r'); }

    private static int number(String s, int min, int max) {
        int n = Integer.parseInt(s.trim());
        if (n < min || n > max) throw new NumberFormatException("out of range: " + s);
        return n;
    }

    private void execute(String name, String arg, List<String> d) {
        try {
            run(name, arg, d);
        } catch (NumberFormatException e) {
            error("bad number for " + name);
        }
    }

    private void run(String name, String arg, List<String> d) {
        switch (name) {
        case "serial": reply(SERIAL); break;
        case "user": reply("clinical"); break;
        case "version": reply(VERSION); break;
        case "sessiontypes": reply("usbd,pte"); break;
        case "credit": reply(Integer.toString(credits)); break;
        case "getstatus": reply(status()); break;
        case "startcalibration":
            if (running()) { error("a session is running"); break; }
            calibrationEnd = now() + CALIBRATION_TIME;
            reply();
            break;
        case "getcalibration": status(); reply(calibration); break;
        case "newsession": case "newpracticesession": {
            Spec s = Spec.parse(d, name.equals("newpracticesession"));
            if (s == null) { error("bad session data"); break; }
            if (running()) { error("a session is running"); break; }
            if (s.practice) practiceSpec = s; else sessionSpec = s;
            current = s;
            reply();
            break;
        }
        case "startsession": case "startpractice": start(name.equals("startpractice"), d); break;
        case "getsession": {
            if (current == null) { error("no session"); break; }
            Run r = run != null && run.spec == current ? run : null;
            reply("1", current.subject, calibration, current.codes,
                    r == null ? "none" : r.type + "," + r.stamp, r == null ? "" : r.eventLine(now()));
            break;
        }
        case "getpractice": practice(); break;
        case "getptesession":
            if (lastPte == null) error("no PTE session");
            else reply("1", lastPte.spec.subject, lastPte.eventLine(now()));
            break;
        case "storepteinfo":
            if (!d.get(0).equals("1") || number(d.get(1), 0, 1 << 16) != d.get(2).length()) {
                error("bad PTE information");
            } else { pteInfo = d; reply(); }
            break;
        case "getpteinfo":
            if (pteInfo == null) error("no PTE information");
            else reply(pteInfo.toArray(new String[0]));
            break;
        case "getkeyspaceoffsets": reply(Integer.toString(deviceOffset), Integer.toString(serverOffset)); break;
        case "resetoffsets": deviceOffset = 0; serverOffset = 0; messages.clear(); reply(); break;
        case "normalorder": {
            int count = number(d.get(0), 1, 4095);
            CRC32 tag = new CRC32();
            tag.update((SERIAL + ":" + deviceOffset++).getBytes(StandardCharsets.ISO_8859_1));
            messages.add((tag.getValue() & 0x7fffffff) + " " + count);
            if (messages.size() > 16) messages.remove(0);
            reply();
            break;
        }
        case "getmessages": {
            int skip = number(d.get(0), 0, Integer.MAX_VALUE);
            reply(messages.subList(Math.min(skip, messages.size()), messages.size()).toArray(new String[0]));
            break;
        }
        case "acceptmessage":
            number(d.get(0), Integer.MIN_VALUE, Integer.MAX_VALUE);
            number(d.get(1), Integer.MIN_VALUE, Integer.MAX_VALUE);
            error("authorization refused");
            break;
        case "clearflashfirmwaretempspace": firmware = new byte[0]; firmwareLength = 0; reply(); break;
        case "loadflashfirmwareupdate": {
            int offset = number(d.get(0), 0, 1 << 20);
            String hex = d.get(1);
            if (hex.length() % 2 != 0 || offset + hex.length() / 2 > 1 << 20) { error("bad firmware data"); break; }
            if (offset + hex.length() / 2 > firmware.length)
                firmware = Arrays.copyOf(firmware, Math.max(offset + hex.length() / 2, 2 * firmware.length));
            for (int i = 0; i < hex.length(); i += 2)
                firmware[offset + i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
            firmwareLength = Math.max(firmwareLength, offset + hex.length() / 2);
            reply();
            break;
        }
        case "validatenewfirmwareimage": case "updatefirmware": {
            long sum = Long.parseLong(d.get(0));
            long length = Long.parseLong(d.get(1));
            CRC32 crc = new CRC32();
            crc.update(firmware, 0, firmwareLength);
            if (length != firmwareLength) error("firmware image is " + firmwareLength + " bytes, not " + length);
            else if (sum != crc.getValue()) error("firmware image checksum mismatch");
            else {
                if (name.equals("updatefirmware")) reset();
                reply();
            }
            break;
        }
        case "mux": case "amux": case "vmux": case "fakeresponse":
            if (!arg.equals("on") && !arg.equals("off")) { error(name + " takes on or off"); break; }
            if (name.equals("fakeresponse")) fakeResponses = arg.equals("on");
            reply();
            break;
        case "screen":
            if (SCREENS.contains(d.get(0))) reply(); else error("unknown screen " + d.get(0));
            break;
        case "setvolume": volume = number(d.get(0), 0, 10); reply(); break;
        case "setscalingfactor": number(d.get(0), 0, 300); number(d.get(1), 0, 300); reply(); break;
        case "tonetargeton": case "tonenontargeton": case "toneoff": reply(); break;
        case "stop":
            calibrationEnd = -1;
            if (running()) { run.resume(now()); run.stoppedAt = now(); }
            reply();
            break;
        case "pause":
            if (running() && run.pausedAt < 0) run.pausedAt = now();
            reply();
            break;
        case "resume": if (run != null) run.resume(now()); reply(); break;
        case "reset": reset(); reply(); break;
        case "wait": buttonPresses++; reply(); break; // the simulated subject presses at once
        case "resetbuttonpresscount": buttonPresses = 0; reply(); break;
        case "getbuttonpresscount": reply(Integer.toString(buttonPresses)); break;
        default: error("unknown command '" + name + "'");
        }
    }

    private void reset() {
        command = null;
        fakeResponses = false;
        calibrationEnd = -1;
        practiceSpec = sessionSpec = current = null;
        run = lastPractice = lastPte = null;
    }

    private boolean running() {
        return run != null && run.stoppedAt < 0 && run.active(now()) < run.spec.total;
    }

    private String status() {
        long t = now();
        if (calibrationEnd >= 0) {
            if (t < calibrationEnd) return "calibrating";
            calibrationEnd = -1;
            calibration = CALIBRATED;
        }
        if (run == null) return "ready";
        if (!running()) return "finished";
        if (run.pausedAt >= 0) return "paused";
        return "progress " + run.active(t) * 100 / run.spec.total;
    }

    private void start(boolean practice, List<String> d) {
        Spec s = practice ? practiceSpec : sessionSpec;
        if (s == null) { error("no session loaded"); return; }
        if (!d.get(1).equals("usbd") && !d.get(1).equals("pte")) { error("unknown session type " + d.get(1)); return; }
        if (running() || calibrationEnd >= 0 && now() < calibrationEnd) { error("busy"); return; }
        if (!practice) {
            if (credits <= 0) { error("no credits"); return; }
            credits--;
        }
        current = s;
        run = new Run(s, d.get(1), d.get(0), now(), fakeResponses);
        if (practice) lastPractice = run;
        if (d.get(1).equals("pte")) lastPte = run;
        reply();
    }

    /** The practice run's figures, as seven name,value pairs. */
    private void practice() {
        if (lastPractice == null) { error("no practice session"); return; }
        int trials = 0, targets = 0, correct = 0, commissions = 0, anticipatory = 0;
        long sum = 0, stim = 0;
        boolean target = false, responded = true;
        for (long[] e : lastPractice.events(now())) {
            String code = lastPractice.spec.code((int) e[1]);
            if (code.endsWith(" target") || code.endsWith(" nontarget")) {
                trials++;
                target = code.endsWith(" target");
                if (target) targets++;
                stim = e[0];
                responded = false;
            } else if (code.equals("microswitch 1 down") && trials > 0) {
                if (e[0] - stim < 150000) anticipatory++;
                if (!responded && target) { correct++; sum += e[0] - stim; }
                if (!responded && !target) commissions++;
                responded = true;
            }
        }
        reply("Trials," + trials + ";Targets," + targets + ";Correct responses," + correct
                + ";Omissions," + (targets - correct) + ";Commissions," + commissions
                + ";Mean response time (ms)," + (correct == 0 ? 0 : sum / correct / 1000)
                + ";Anticipatory responses," + anticipatory);
    }

    /** A session as the program sent it: subject line, event codes and schedule. */
    static final class Spec {
        final boolean practice;
        final String subject, codes;
        final String[] code;
        final long[] at;   // each scheduled event's time from the start, in µs
        final int[] index; // and its event index
        final int count;   // scheduled events recorded (a final "stop" only ends the run)
        final long total;

        private Spec(boolean practice, String subject, String codes, long[] at, int[] index) {
            this.practice = practice;
            this.subject = subject;
            this.codes = codes;
            this.code = codes.split(",");
            this.at = at;
            this.index = index;
            int n = at.length;
            this.count = n > 0 && code[index[n - 1]].equals("stop") ? n - 1 : n;
            this.total = n == 0 ? 0 : at[n - 1];
        }

        String code(int i) { return i >= 0 && i < code.length ? code[i] : ""; }

        static Spec parse(List<String> d, boolean practice) {
            if (!d.get(0).equals("1") || d.get(1).split(",", -1).length != 5) return null;
            int codes = d.get(2).split(",").length;
            String[] entries = d.get(3).split(";");
            long[] at = new long[entries.length];
            int[] index = new int[entries.length];
            long t = 0;
            try {
                for (int i = 0; i < entries.length; i++) {
                    String[] pair = entries[i].split(",");
                    long delta = Math.round(Double.parseDouble(pair[0]) * 1e6);
                    index[i] = Integer.parseInt(pair[1].trim());
                    if (pair.length != 2 || delta < 0 || index[i] < 0 || index[i] >= codes) return null;
                    at[i] = t += delta;
                }
            } catch (RuntimeException e) {
                return null;
            }
            return new Spec(practice, d.get(1), d.get(2), at, index);
        }
    }

    /** A started session: its schedule run on the device's clock, with pauses and a stop. */
    static final class Run {
        final Spec spec;
        final String type, stamp;
        final long start;
        final boolean fake;
        final List<long[]> pauses = new ArrayList<>(); // active time, real start, real end
        long pausedAt = -1, stoppedAt = -1;

        Run(Spec spec, String type, String stamp, long start, boolean fake) {
            this.spec = spec;
            this.type = type;
            this.stamp = stamp;
            this.start = start;
            this.fake = fake;
        }

        void resume(long t) {
            if (pausedAt < 0) return;
            pauses.add(new long[] { active(pausedAt), pausedAt, t });
            pausedAt = -1;
        }

        /** Time run through the schedule at real time t, pauses left out. */
        long active(long t) {
            if (stoppedAt >= 0) t = Math.min(t, stoppedAt);
            if (pausedAt >= 0) t = Math.min(t, pausedAt);
            long a = t - start;
            for (long[] p : pauses) a -= p[2] - p[1];
            return Math.min(a, spec.total);
        }

        private long real(long a) {
            long t = start + a;
            for (long[] p : pauses) if (p[0] <= a) t += p[2] - p[1];
            return t;
        }

        private void add(List<long[]> events, long time, String code) {
            int i = Arrays.asList(spec.code).indexOf(code);
            if (i >= 0) events.add(new long[] { time, i });
        }

        /** The events so far: time from the start in µs, event index; in time order. */
        List<long[]> events(long now) {
            long limit = active(now);
            List<long[]> events = new ArrayList<>();
            Random rt = new Random(start);
            for (int i = 0; i < spec.count && spec.at[i] <= limit; i++) {
                events.add(new long[] { real(spec.at[i]) - start, spec.index[i] });
                if (fake && spec.code(spec.index[i]).endsWith(" target")) {
                    long down = spec.at[i] + 300000 + rt.nextInt(250000);
                    if (down <= limit) add(events, real(down) - start, "microswitch 1 down");
                    if (down + 100000 <= limit) add(events, real(down + 100000) - start, "microswitch 1 up");
                }
            }
            for (long[] p : pauses) {
                add(events, p[1] - start, "pause");
                add(events, p[2] - start, "resume");
            }
            if (pausedAt >= 0) add(events, pausedAt - start, "pause");
            if (stoppedAt >= 0) add(events, stoppedAt - start, "stop");
            events.sort((x, y) -> Long.compare(x[0], y[0]));
            return events;
        }

        /** The events as "delta,index;..." with deltas in seconds. */
        String eventLine(long now) {
            StringBuilder b = new StringBuilder();
            long last = 0;
            for (long[] e : events(now)) {
                long delta = e[0] - last;
                last = e[0];
                if (b.length() > 0) b.append(';');
                b.append(delta / 1000000).append('.').append(String.format(Locale.ROOT, "%06d", delta % 1000000)).append(',').append(e[1]);
            }
            return b.toString();
        }
    }
}
