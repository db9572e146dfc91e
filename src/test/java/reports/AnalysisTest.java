package reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.Norms;
import data.Response;
import data.TestData;
import data.TestInfo;
import data.TestPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import util.MeanVariance;
import util.ZTransform;

/**
 * The analysis of a test by blocks, and its interpretation.
 */
class AnalysisTest {
    private static Response times(final Integer... t) {
        return new Response(false, false, new ArrayList<Integer>(List.of(t)));
    }

    private static Interpretation interpret(final TestInfo test) {
        // 150 ms is the anticipatory threshold used throughout these tests.
        final Interpretation in = new Interpretation(test, Analysis.analyze(test, 150).toArray(new Analysis[0]));
        in.interpret();
        return in;
    }

    @Test
    void blockCountsAndSignalDetection() {
        final TestInfo test = TestData.test(1);
        final TestPattern pattern = TestPattern.getForTest(test);
        final List<Response> responses = TestData.responses(test);
        int omissions = 0;
        int commissions = 0;
        // A quarter is 162 of the 648 trials. In it the first 4 targets are left unanswered and
        // the first 2 nontargets get a 300 ms response.
        for (int i = 0; i < 162; i++) { // first quarter
            if (pattern.isTarget(i) && omissions < 4) {
                responses.set(i, times());
                omissions++;
            } else if (!pattern.isTarget(i) && commissions < 2) {
                responses.set(i, times(300));
                commissions++;
            }
        }
        responses.set(200, times(100)); // anticipatory, second quarter
        test.setResponses(responses);
        final List<Analysis> blocks = Analysis.analyze(test, 150);
        // Seven blocks: the four quarters, the halves, and the whole test at index 6; the first
        // half is at index 4.
        assertEquals(7, blocks.size());
        final Analysis q1 = blocks.get(0);
        assertEquals(36, q1.getTarget());
        assertEquals(126, q1.getNontarget());
        assertEquals(4, q1.getOmission());
        assertEquals(1, q1.getOmissionBlocks()); // the first omissions come in a row
        assertEquals(2, q1.getCommissionTimes().getResponseCount());
        // 126 nontargets minus 2 commissions leaves 124 correct nonresponses; 36 targets minus 4
        // omissions leaves 32 correct responses, all at 400 ms.
        assertEquals(124, q1.getCorrectNonresponse());
        assertEquals(32, q1.getCorrectResponse().getResponseCount());
        assertEquals(400, q1.getCorrectResponse().getMean(), 1e-9);
        // d' is z(124/126) - z(4/36), as the code defines it.
        assertEquals(ZTransform.z(124.0 / 126) - ZTransform.z(4.0 / 36), q1.getDPrime(), 1e-9);
        final double zh = ZTransform.z(4.0 / 36);
        final double zf = ZTransform.z(124.0 / 126);
        // Beta is the ratio of the two normal density terms at those z values.
        assertEquals(Math.exp(-zh * zh / 2) / Math.exp(-zf * zf / 2), q1.getBeta(), 1e-9);
        final int anticipatory = blocks.get(1).getAnticipatoryTarget() + blocks.get(1).getAnticipatoryNontarget();
        assertEquals(1, anticipatory);
        assertEquals(324, blocks.get(6).getTarget());
        // No target after Q1 is missed, so the whole test has the same 4 omissions.
        assertEquals(4, blocks.get(6).getOmission());
        assertEquals(q1.getOmission(), blocks.get(4).getOmission()); // H1 holds Q1
        assertTrue(blocks.get(6).isValid() && blocks.get(6).isUsable());
    }

    @Test
    void validityBranches() {
        final TestInfo good = TestData.test(1);
        final Interpretation valid = interpret(good);
        assertTrue(valid.isValid());
        assertEquals(List.of(Interpretation.NOTE_VALID), valid.getValidityNotes());

        final TestInfo timing = TestData.test(1);
        // An ISI of 1500 instead of 2000 marks the test as aborted and unusable.
        timing.setIsi(1500);
        final Interpretation aborted = interpret(timing);
        assertEquals("Aborted", aborted.getValidity());
        assertTrue(aborted.getValidityNotes().contains(Interpretation.NOTE_INVALID));
        assertFalse(Interpretation.isUsable(timing));

        final TestInfo young = TestData.test(1);
        // Born in 2005, the subject is 4 on the test date, too young for format 1. The same age
        // with format 6 is still usable.
        young.getSubject().setBirthDate(new GregorianCalendar(2005, 0, 1));
        assertTrue(interpret(young).getValidityNotes().contains(Interpretation.NOTE_INVALID_FORMAT_YOUNG));
        assertTrue(Interpretation.isUsable(TestData.test(6)));

        final TestInfo late = TestData.test(1);
        // Moving the test to 18:00 brings the caution about the time it was given.
        late.getDate().set(java.util.Calendar.HOUR_OF_DAY, 18);
        final List<Response> responses = TestData.responses(late);
        // No response in all of Q1 leaves that quarter under 25% correct.
        for (int i = 0; i < 162; i++)
            responses.set(i, new Response(false, false, new ArrayList<Integer>()));
        late.setResponses(responses);
        final Interpretation warned = interpret(late);
        assertEquals("Warning", warned.getValidity());
        final String notes = String.join("|", warned.getValidityNotes());
        assertTrue(notes.contains("CAUTION: This TOVA was administered at"), notes);
        assertTrue(notes.contains("WARNING: There are less than 25% correct responses in quarter Q1."), notes);

        final TestInfo stopped = TestData.test(1);
        // 400 trials end in Q3 (trials 324 to 485), and the last one carries the interrupt.
        // subList is a view, so it is copied before use.
        final List<Response> half = TestData.responses(stopped).subList(0, 400);
        half.set(399, new Response(true, false, new ArrayList<Integer>()));
        stopped.setResponses(new ArrayList<Response>(half));
        final String stoppedNotes = String.join("|", interpret(stopped).getValidityNotes());
        assertTrue(stoppedNotes.contains("This test was stopped in quarter Q3 because of a user interrupt."), stoppedNotes);
    }

    @Test
    void inconsistencyNoteKeepsItsApostrophe() {
        final TestInfo test = TestData.test(1);
        int targets = 0;
        for (Response r : test.getResponses())
            if (!r.getTime().isEmpty()) r.getTime().set(0, targets++ % 2 == 0 ? 250 : 550);
        final String notes = String.join("|", interpret(test).getNormNotes());
        assertTrue(notes.contains("inconsistency is the TOVA's most sensitive measure."), notes);
    }

    @Test
    void effortNotesAndWarningSummary() {
        // an adult with many omissions and very variable responses
        final TestInfo adult = TestData.test(1);
        adult.getSubject().setBirthDate(new GregorianCalendar(1980, 0, 1));
        int targets = 0;
        // The first 8 targets lose their response and the rest alternate between 200 and 700 ms.
        for (Response r : adult.getResponses())
            if (!r.getTime().isEmpty() && targets++ < 8) r.getTime().clear();
            else if (!r.getTime().isEmpty()) r.getTime().set(0, targets % 2 == 0 ? 200 : 700);
        assertTrue(interpret(adult).getValidityNotes().contains(
                Interpretation.Validity.CAUTION.lead + Interpretation.NOTE_EFFORT_EXAGGERATED));

        // a warning, results within normal limits, and an ADHD score that matches: no summary, as for a valid test
        final TestInfo warned = TestData.test(1);
        final List<Response> responses = TestData.responses(warned);
        for (int i = 0; i < 162; i++)
            responses.set(i, times());
        warned.setResponses(responses);
        final Map<Norms, MeanVariance[]> norms = new EnumMap<Norms, MeanVariance[]>(Norms.class);
        for (Norms type : Norms.values()) {
            final MeanVariance[] wide = new MeanVariance[7];
            // Arrays.fill puts one shared instance in every slot. The H1 entry below replaces a
            // slot, so the shared instance stays unchanged.
            Arrays.fill(wide, new MeanVariance(-1, 0, 1e6));
            norms.put(type, wide);
        }
        norms.get(Norms.RESPONSE)[4] = new MeanVariance(-1, 0, 100); // H1's response time far off
        final Interpretation in = new Interpretation(warned, Analysis.analyze(warned, 150).toArray(new Analysis[0]));
        in.setNorms(norms);
        in.interpret();
        assertEquals("Warning", in.getValidity());
        assertTrue(in.isNormal() && in.matchesADHD());
        // A warning with normal results and a matching ADHD score gives no summary, as for a valid
        // test.
        assertNull(in.getSummary());
    }
}
