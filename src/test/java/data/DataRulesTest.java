package data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import util.MeanVariance;

/**
 * The rules of the data package that the reports and files rest on.
 */
class DataRulesTest {
    /**
     * A response with no interrupt or error flag, holding the given times in a mutable list.
     */
    private static Response response(final Integer... times) {
        return new Response(false, false, new ArrayList<Integer>(List.of(times)));
    }

    @Test
    void patternPrinterAndFormats() throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Output is captured while main runs and restored in finally, so a failing run still gives
        // System.out back.
        System.setOut(new PrintStream(bytes, true));
        try {
            TestPattern.main(new String[] {"6", "7.2"});
        } finally {
            System.setOut(out);
        }
        final String[] lines = bytes.toString().split("\\R");
        // 324 printed lines, of which 162 (36 + 126) are exactly "T".
        assertEquals(324, lines.length);
        assertEquals(36 + 126, List.of(lines).stream().filter("T"::equals).count());

        final TestInfo test = new TestInfo();
        test.setFormat(1);
        test.setVersion("6.0");
        final TestPattern standard = TestPattern.getForTest(test);
        // The same test under version 7.3 instead of 6.0 has a pattern that differs in exactly
        // four trials.
        test.setVersion("7.3");
        final TestPattern swapped = TestPattern.getForTest(test);
        assertEquals(648, swapped.size());
        assertEquals(4, swapped.sections());
        // targets(n) counts by block index: block 0 holds 36 targets, block 3 holds 126 and block
        // 6, the whole test, holds 324.
        assertEquals(36, swapped.targets(0));
        assertEquals(126, swapped.targets(3));
        assertEquals(324, swapped.targets(6));
        int differ = 0;
        for (int i = 0; i < 648; i++)
            if (standard.isTarget(i) != swapped.isTarget(i))
                differ++;
        assertEquals(4, differ); // the first byte of two blocks differs
        test.setFormat(0);
        // Format 0 has only 72 trials.
        assertEquals(72, TestPattern.getForTest(test).size());
    }

    @Test
    void responseErrors() {
        // With a 150 ms threshold, a 100 ms response is anticipatory, no response is an omission
        // and 300 ms is correct. Two responses on a nontarget count as both a commission and a
        // multiple response.
        assertEquals(EnumSet.of(Response.Type.ANTICIPATORY), response(100).errors(150, true));
        assertEquals(EnumSet.of(Response.Type.OMISSION), response().errors(150, true));
        assertEquals(EnumSet.of(Response.Type.COMMISSION, Response.Type.MULTIPLE), response(300, 350).errors(150, false));
        assertEquals(EnumSet.noneOf(Response.Type.class), response(300).errors(150, true));
        // The interrupt and hardware flags do not stand in for a response; an empty time list is
        // still an omission.
        assertEquals(EnumSet.of(Response.Type.INTERRUPT, Response.Type.HARDWARE, Response.Type.OMISSION),
                new Response(true, true, new ArrayList<Integer>()).errors(150, true));
        assertEquals("Omission, Multiple", Response.errorString(EnumSet.of(Response.Type.OMISSION, Response.Type.MULTIPLE), ", "));
    }

    @Test
    void postCommissionFollowsACommissionUntilTheNextResponse() {
        final TestInfo test = TestData.test(1);
        final TestPattern pattern = TestPattern.getForTest(test);
        int n = 0;
        // Finds the first nontarget n that is followed by two targets.
        while (pattern.isTarget(n) || !pattern.isTarget(n + 1) || !pattern.isTarget(n + 2))
            n++;
        final List<Response> responses = new ArrayList<Response>();
        for (int i = 0; i < n; i++)
            responses.add(response());
        responses.add(response(300)); // commission
        responses.add(response(400)); // post-commission
        responses.add(response(400)); // ordinary
        final PostCommissionIterator it = new PostCommissionIterator(responses.iterator(), pattern, 150);
        final List<Boolean> post = new ArrayList<Boolean>();
        while (it.hasNext()) {
            it.next();
            post.add(it.isPostCommission());
        }
        assertEquals(List.of(false, true, false), post.subList(n, n + 3));
        assertFalse(it.getCommission());
        // an anticipatory response keeps the commission pending
        responses.set(n + 1, response(100));
        final PostCommissionIterator it2 = new PostCommissionIterator(responses.iterator(), pattern, 150);
        for (int i = 0; i <= n + 2; i++)
            it2.next();
        assertTrue(it2.isPostCommission());
    }

    @Test
    void eventsAndResponsesRoundTrip() {
        final TestInfo test = TestData.test(1);
        final List<Response> responses = TestData.responses(test);
        // Trial 0 gets two times, trial 1 the error flag and the last trial (647) an interrupt
        // with a time, so all three fields must survive the trip through events.
        responses.set(0, new Response(false, false, new ArrayList<Integer>(List.of(380, 520))));
        responses.set(1, new Response(false, true, new ArrayList<Integer>()));
        responses.set(647, new Response(true, false, new ArrayList<Integer>(List.of(300))));
        test.setResponses(responses);
        final List<TestEvent> events = test.getEvents();
        assertTrue(events.get(0).getEvent().equals(TovaEvent.TOVA_START));
        final List<Response> back = test.eventsToResponses(events);
        assertEquals(648, back.size());
        for (int i = 0; i < 648; i++) {
            assertEquals(responses.get(i).getTime(), back.get(i).getTime(), "trial " + i);
            assertEquals(responses.get(i).isError(), back.get(i).isError(), "trial " + i);
            assertEquals(responses.get(i).isInterrupt(), back.get(i).isInterrupt(), "trial " + i);
        }
        assertTrue(new TestInfo().getResponses().isEmpty()); // no events: no responses
        assertFalse(TestPattern.getForTest(test).isTarget(0));
        // Trial 0 is a nontarget, so its two times are a commission and a multiple response.
        assertEquals(EnumSet.of(Response.Type.COMMISSION, Response.Type.MULTIPLE), test.getTypes(150).get(0));
    }

    @Test
    void normsByAgeGenderAndFormat() throws Exception {
        // Seven entries, one per block; the whole-test block at index 6 has mean 400 and standard
        // deviation 80.
        final MeanVariance[] standard = Norms.getNorms(Norms.RESPONSE, true, 1, 10, true);
        assertEquals(7, standard.length);
        assertEquals(400, standard[6].getMean(), 1e-9);
        assertEquals(80, standard[6].getStddev(), 1e-9);
        assertEquals(4.5, Norms.getNorms(Norms.DPRIME, false, 1, 30, false)[0].getMean(), 1e-9);
        assertEquals(3, Norms.getNorms(Norms.OMISSION, true, 6, 5, false).length);
        // For format 2 there are no norms, and null is returned rather than an empty array.
        assertEquals(null, Norms.getNorms(Norms.OMISSION, true, 2, 5, false));
        // an age that no row of the norm file covers
        assertEquals(null, assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> Norms.getNorms(Norms.OMISSION, true, 1, 250, false)));
        assertEquals(Norms.values().length, Norms.getNorms(true, 1, 10, true).size());
    }

    @Test
    void meanVariance() {
        final MeanVariance mv = new MeanVariance(List.of(2, 4, 4, 4, 5, 5, 7, 9).iterator());
        assertEquals(8, mv.getResponseCount());
        assertEquals(5, mv.getMean(), 1e-9);
        // The variance divides by n - 1. The mean is 5, the squared deviations sum to 32, and 32 /
        // 7 ≈ 4.571.
        assertEquals(32.0 / 7, mv.getVariance(), 1e-9);
        // An empty input gives a mean of 0.
        assertEquals(0, new MeanVariance(List.<Integer>of().iterator()).getMean(), 0);
    }
}
