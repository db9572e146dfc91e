/*
 * Turns one test's per-block analysis results into report text: a validity level with notes, a
 * normality level with notes, pattern notes and a one-sentence summary. interpret drives the work:
 * checkValidity screens format, timing, age, interrupts and per-section error rates, and stops
 * everything when the test is aborted; otherwise norms are loaded if needed and checkNorms rates
 * each quarter or half against them by z-score. Results build up in the validity, normality and
 * three note-list fields, so interpret must run once before the getters are read. getSummary
 * combines the final validity level, the normality level and the ADHD score, while the static
 * isUsable repeats the format and timing rules without touching any state.
 */
package reports;

import data.Norms;
import data.Response;
import data.TestInfo;
import data.TestPattern;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import util.I18N;
import util.MeanVariance;

public class Interpretation {
    
    /**
     * Severity levels for validity; priority ranks them so setValidity only moves upward, and lead
     * is put in front of every note added at that level (empty for VALID and ABORTED, so those
     * notes carry no prefix).
     */
    public enum Validity {
        VALID(0, I18N.__("Valid"), "green", ""),
        CAUTION(1, I18N.__("Caution"), "orange", I18N.__("CAUTION: ")),
        WARNING(2, I18N.__("Warning"), "red", I18N.__("WARNING: ")),
        ABORTED(3, I18N.__("Aborted"), "red", "");

        public final int priority;
        public final String name;
        public final String color;
        public final String lead;

        Validity(int priority, String name, String color, String lead) {
            this.priority = priority;
            this.name = name;
            this.color = color;
            this.lead = lead;
        }
    }

    /**
     * Overall rating chosen in checkNorms from the worst z-score band seen in any measure; name
     * and color are what getNormal and getNormalColor return.
     */
    public enum Normality {
        NORMAL(0, I18N.__("Normal"), "green"),
        BORDERLINE(1, I18N.__("Borderline"), "orange"),
        ABNORMAL(2, I18N.__("Not normal"), "red");

        public final int priority;
        public final String name;
        public final String color;

        Normality(int priority, String name, String color) {
            this.priority = priority;
            this.name = name;
            this.color = color;
        }
    }

    /* Validity notes */
    static final String NOTE_INVALID = I18N.__("Only raw data summary pages are available, such as the Tabulated Data, Raw Data, and Response Time Histogram pages. For more information, please see the T.O.V.A. Clinical Guide and the T.O.V.A. User's Guide.");
    /**
     * Added by checkValidity only when no other validity note was recorded, including notes from
     * checkEffort.
     */
    static final String NOTE_VALID = I18N.__("The test was completed with no interruptions or excessive errors, and administered at the appropriate time of day (6:00am - 1:00pm), matching the conditions of the TOVA normative studies.");
    
    /* Test data and norms */
    private final TestInfo test;
    /**
     * Per-block results; the shown code reads entries from index 0 as quarters (format 1) or
     * halves (format 6) and treats the last entry as the whole-test totals for omissions,
     * commissions and omission blocks.
     */
    private final Analysis[] analysis;
    /**
     * Stays null until setNorms or loadNorms fills it; each array is indexed with the same block
     * index as analysis, which zscore depends on.
     */
    private Map<Norms, MeanVariance[]> norms = null;
    
    /* Normative results */
    private Validity validity = Validity.VALID;
    /**
     * Each entry already carries its level's lead text; the list is returned live by
     * getValidityNotes.
     */
    private final List<String> validityNotes = new ArrayList<String>();
    /**
     * Remains NORMAL when checkNorms never runs, for example when validity is ABORTED or no norms
     * could be loaded.
     */
    private Normality normality = Normality.NORMAL;
    private final List<String> normNotes = new ArrayList<String>();
    private final List<String> patternNotes = new ArrayList<String>();
    
    /* Validity conditions */
    static final String NOTE_INVALID_FORMAT = I18N.__("Test format {0} was used, which currently has no matching normative study.");
    static final String NOTE_INVALID_ISI = I18N.__("An inter-stimulus interval of {0} ms was used, which currently has no matching normative study.");
    static final String NOTE_INVALID_ONTIME = I18N.__("A stimulus on time of {0} ms was used, which currently has no matching normative study.");
    static final String NOTE_INVALID_OFFTIME = I18N.__("A stimulus off time of {0} ms was used, which currently has no matching normative study.");
    static final String NOTE_INVALID_FORMAT_YOUNG = I18N.__("There is currently no matching normative study using Test Format 1 (standard 21.6 minute test format) on subjects less than 5.5 years old.");
    static final String NOTE_INVALID_FORMAT_OLD = I18N.__("There is currently no matching normative study using Test Format 6 (11 minute test format) on subjects aged 5.5 years or older.");
    static final String NOTE_INVALID_FORMAT_AUDIO = I18N.__("There is currently no matching normative study using Test Format 6 (11 minute test format) with the T.O.V.A.-A. auditory test.");
    static final String NOTE_INVALID_NONE_USABLE = I18N.__("There was a lack of usable test data (only {0} usable trials out of {1}).");
    static final String REASON_INTERRUPT = I18N.__("a user interrupt");
    static final String REASON_ERROR = I18N.__("a hardware error");
    static final String NOTE_CAUTION_STOPPED = I18N.__("This test was stopped in quarter {0} because of {1}.  Although the data prior to the interruption are valid, the partial data in {0} must be interpreted with caution.");
    /**
     * The choice pattern pluralises "quarter": argument 1 adds nothing and 2 or more adds "s";
     * checkValidity passes 2 whenever the quarter list contains a comma.
     */
    static final String NOTE_CAUTION_INTERRUPTED = I18N.__("This test was interrupted in quarter{0,choice,1#|2#s} {1} because of {2}.  Although the data prior to the interruption are valid, all data after the interruption in {1} must be interpreted with caution.");
    /**
     * {0,time,short} formats the Date argument as a short local time, so checkValidity passes the
     * test date's Date rather than the hour.
     */
    static final String NOTE_CAUTION_TIME = I18N.__("This TOVA was administered at {0,time,short}, which does not conform to the conditions of the TOVA normative studies. Given the sensitivity of the TOVA, diurnal effects may have impacted performance. Since the TOVA normative studies were conducted between 6:00am and 1:00pm, we recommend readminstering the TOVA during these hours. If this is not feasible, future TOVA administrations for this subject should be performed during the same general time period as this test.");
    static final String NOTE_WARN_CORRECT = I18N.__("There are less than 25% correct responses in quarter{0,choice,1#|2#s} {1}. This is an unusual pattern of performance, which will unpredictably affect the calculation of the standard scores.");
    /**
     * The choice pattern is filled the same way as in NOTE_CAUTION_INTERRUPTED, with the list of
     * flagged sections as the second argument.
     */
    static final String NOTE_WARN_ANTICIPATORY = I18N.__("There are more than 10% anticpatory errors in quarter{0,choice,1#|2#s} {1}. This unusually high number of anticipatory errors will impact the standard scores for omissions and commissions.");
    
    /* Effort */
    static String NOTE_EFFORT_CONFUSION = I18N.__("This subject's pattern performance is unusual, and may reflect either 1. some effort to exaggerate symptoms, 2. affective instability, or 3. disorganization or confusion during the test.");
    static String NOTE_EFFORT_EXAGGERATED = I18N.__("This subject's pattern of performance is very unusual. If the potential exists for secondary gain, a deliberate effort to exaggerate symptoms should be considered.");
    static String NOTE_EFFORT_DELIBERATE = I18N.__("This subject's pattern of performance is not seen in normal or clinical samples. If the potential exists for secondary gain, a deliberate effort to exaggerate symptoms must be considered.");
    
    /* Norms */
    static final String[] quarterPatterns = new String[16];
    static {
        // Indexes are the bitmasks of non-normal quarters built in checkNorms: bit 0 is Q1 through
        // bit 3 for Q4, so Q1 and Q3 together give 1 + 4 = 5. Masks 0, 6, 7, 9 and 15 stay null
        // and produce no pattern note.
        quarterPatterns[1] = I18N.__("Only Quarter 1 is not within normal limits. In some cases, this represents difficulty adjusting to test conditions and may not be indicative of an attention problem.");
        quarterPatterns[2] = I18N.__("Only Quarter 2 is not within normal limits. This may represent difficulty maintaining performance during conditions of low arousal.");
        quarterPatterns[3] = I18N.__("Only Half 1 (infrequent stimuli) is not within normal limits and may represent poor task performance under conditions of low arousal.");
        quarterPatterns[4] = I18N.__("Only Quarter 3 is not within normal limits. This may represent difficulty adapting to changing task conditions.");
        quarterPatterns[5] = I18N.__("Only Quarter 1 and Quarter 3 are not within normal limits and may represent poor task performance under both low and high arousal novel conditions.");
        quarterPatterns[8] = I18N.__("Only Quarter 4 is not within normal limits. This may represent difficulty maintaining performance during conditions of high arousal, or, a general decline in performance after 15 minutes of a task.");
        quarterPatterns[10] = I18N.__("Only Quarter 2 and Quarter 4 are not within normal limits and may represent a general decline in performance after about 5 minutes of a task under both low and high arousal conditions.");
        quarterPatterns[11] = I18N.__("Only Quarter 3 is within normal limits. This may represent poor adaptation under conditions of low arousal and a positive but only brief (about 5 minutes) response to increased arousal.");
        quarterPatterns[12] = I18N.__("Only Half 2 (frequent stimuli) is not within normal limits and may represent poor task performance under conditions of high arousal.");
        quarterPatterns[13] = I18N.__("Only Quarter 2 is within normal limits. This may represent slow adaptation under conditions of low arousal with decline in performance under conditions of high arousal.");
        quarterPatterns[14] = I18N.__("Only Quarter 1 is within normal limits. This may represent a limited span of attention (i.e., about 5 minutes) regardless of arousal condition.");
    }
    static String NOTE_ABNORMAL = I18N.__("The overall performance was not within normal limits.");
    static String NOTE_BORDERLINE = I18N.__("The overall performance was borderline.");
    static String NOTE_NORMAL = I18N.__("The overall performance was normal.");
    /**
     * Used only when every measure is normal; NOTE_NORMAL2_VISUAL is appended for visual tests
     * only.
     */
    static String NOTE_NORMAL2 = I18N.__("NOTE: While this finding does not suggest an attention disorder, the clinician must take into account factors that may produce a false negative result, including use of psychostimulant(s) such as caffeine and nicotine or unusually strong motivation.");
    static String NOTE_NORMAL2_VISUAL = I18N.__(" Since some attention problems may be primarily auditory, consider administering a T.O.V.A.-A. (auditory) test.)");
    /**
     * The doubled apostrophe is needed because MessageFormat treats a single quote as a quoting
     * character; it renders as one apostrophe.
     */
    static String NOTE_INCONSISTENT = I18N.__(" Inconsistency (response time variability) was {0}. This finding is important, since inconsistency is the TOVA''s most sensitive measure.");
    static String NOTE_RESPONSE_TIME = I18N.__(" Response time was {0}.");
    static String NOTE_IMPULSIVITY = I18N.__(" Impulsivity (commission errors) was {0}.");
    static String NOTE_INATTENTION = I18N.__(" Inattention (omission errors) was {0}.");
    static String NOTE_MULTIPLE = I18N.__(" There were an unusually high number of multiple responses made in {0}. Although this may simply represent an idiosynchratic response set, it might be caused by an underlying neurological condition and may warrant further investigation.");
    static String NOTE_ADULT_ERRORS = I18N.__("Caution: In the TOVA normative sample, teenagers and adults made few or no omission and commission errors. Thus, only a few errors may result in a significantly low standard score. However, these few errors may not be clinically significant. The clinician should review the actual number of errors (see the Comparison to the Normative Sample page) and interpret these results cautiously.");
    static String NOTE_DISTRACTION = I18N.__("Only one quarter in this test was not within normal limits. This may represent the consequence of an external distraction. The examiner should note the occurrence of significant distractions during TOVA administration.");
    static String NOTE_QUICK = I18N.__("In {0} impulsivity (commission errors) were high and the response time was fast. The subject may have adopted a response strategy that emphasized responding as quickly as possible, resulting in high commission errors. Consider retesting after instructing the subject to equally balance speed and accuracy.");
    static String NOTE_SAFE = I18N.__("In {0} impulsivity (commission errors) were low and the response time was slow. The subject may have adopted a cautious response strategy to minimize errors, resulting in a slow Response Time. Consider retesting after instructing the subject to equally balance accuracy and speed.");
    static String NOTE_SLUGGISH = I18N.__("The response time for all four quarters was slower than average. This may represent depression, sluggish cognitive tempo, or an excessively cautious approach to taking the test.");
    /**
     * Choice 1 gives the singular clause; any count of 2 or more gives the plural with the number
     * filled in.
     */
    static String NOTE_OMISSION_BLOCKS = I18N.__("There {0,choice,1#was 1 episode|2#were {0} episodes} where three or more omission errors occurred in a row. Assuming compliance with test instructions, this may represent 1. falling sleep (e.g., narcolepsy), 2. the occurrence of seizures, 3. a significant external distraction, or 4. severe distractibility.");
    static String NOTE_NO_PATTERNS = I18N.__("There were no discernible response patterns in this T.O.V.A. test.");

    public Interpretation(TestInfo test, Analysis[] analysis) {
        this.test = test;
        this.analysis = analysis;
    }

    /**
     * Lets the norms be supplied before interpret; once set, interpret and checkEffort skip the
     * load from Norms.
     */
    void setNorms(Map<Norms, MeanVariance[]> norms) {
        this.norms = norms;
    }

    /**
     * Selects norms by modality, format, age and sex; an IOException is rethrown as
     * UncheckedIOException, so interpret and checkValidity can fail with it.
     */
    private void loadNorms(TestInfo test) {
        try {
            setNorms(Norms.getNorms(test.isVisual(), test.getFormat(), test.getAge(), test.getSubject().isMale()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Validity must be checked first: a false result means the test was aborted, and checkNorms is
     * then never run, leaving normality at NORMAL with no norm notes.
     */
    public void interpret() {
        if (!checkValidity(test)) {
            return;
        }
        if (norms == null) {
            loadNorms(test);
        }
        // The second null test catches a null result from the load; in that case no norm or
        // pattern notes are produced.
        if (norms != null) {
            checkNorms();
        }
    }

    /**
     * Raises but never lowers: after a WARNING (priority 2), a later CAUTION (priority 1) note
     * leaves the level at WARNING.
     */
    private void setValidity(Validity level) {
        if (validity == null || validity.priority < level.priority) {
            validity = level;
        }
    }

    /**
     * The note is always appended with this level's lead, even when the overall level is already
     * higher.
     */
    private void addValidityNote(Validity level, String note) {
        setValidity(level);
        validityNotes.add(level.lead + note);
    }

    /**
     * Builds a comma-separated label list, e.g. null plus "Q2" gives "Q2", then adding "Q4" gives
     * "Q2, Q4"; callers detect plurals by looking for the comma.
     */
    private static String addQ(String Qs, String add) {
        if (Qs == null) {
            return add;
        }
        return Qs + ", " + add;
    }

    /**
     * A quick check of whether the test is usable at all: the format, age and timing must match a normative study,
     * and at least half a section's worth of responses must be free of errors and interrupts. This method has no side effects.
     * @return true if the test is usable, false otherwise
     */
    public static boolean isUsable(TestInfo test) {
        // These format and age rules match the ABORTED checks in checkValidity, so a test that
        // fails here would also be aborted there.
        if (test.getFormat() == 1) {
            if (test.getAge() < 5.5) {
                return false; // Young; standard only
            }
        } else if (test.getFormat() == 6) {
            if (test.getAge() >= 5.5) {
                return false; // Old; brief only
            }
            if (!test.isVisual()) {
                return false; // Audio; standard only
            }
        } else {
            return false; // other format; currently undefined
        }
        // Any one of the three timing values differing is enough to reject the test.
        if (test.getIsi() != 2000 || test.getOnTime() != 200 || test.getOffTime() != 300) {
            return false; // Timing other than 2000/200/300 is not normed
        }
        List<Response> responses = test.getResponses();
        // Half of one section is the number of clean responses needed, e.g. a section size of 50
        // gives 25.
        int halfBlock = TestPattern.getForTest(test).sectionSize() / 2;

        // Count responses without errors or interrupts until half a section is reached
        for (Response r : responses) {
            // Responses marked as error or interrupt do not count toward the half section.
            if (r.isError() || r.isInterrupt()) {
                continue;
            }
            // The count is decremented first, so with halfBlock 25 the 25th clean response returns
            // true immediately, wherever it occurs in the test.
            if (--halfBlock == 0) {
                return true; // At least one quarter or half is usable
            }
        }
        // Reached when the whole response list holds fewer clean responses than half a section.
        return false; // All quarters or halves are unusable
    }

    /**
     * Check validity
     * 
     * @param test
     * @return true if there is at least one quarter containing some usable data, false if there is no usable data at all
     */
    boolean checkValidity(TestInfo test) {
        // Sections are labelled Q1..Q4 for format 1 and H1, H2 for format 6; other formats keep
        // "Q" but are aborted below.
        String qname = "Q";
        if (test.getFormat() == 6) {
            qname = "H";
        } else if (test.getFormat() != 1) {
            // Other formats are not normed
            addValidityNote(Validity.ABORTED, MessageFormat.format(NOTE_INVALID_FORMAT, test.getFormat()));
        }
        // Each failed timing check adds its own ABORTED note, so several notes can appear before
        // the single NOTE_INVALID.
        if (test.getIsi() != 2000) {
            addValidityNote(Validity.ABORTED, MessageFormat.format(NOTE_INVALID_ISI, test.getIsi()));
        }
        if (test.getOnTime() != 200) {
            addValidityNote(Validity.ABORTED, MessageFormat.format(NOTE_INVALID_ONTIME, test.getOnTime()));
        }
        if (test.getOffTime() != 300) {
            addValidityNote(Validity.ABORTED, MessageFormat.format(NOTE_INVALID_OFFTIME, test.getOffTime()));
        }
        if (test.getFormat() == 1 && test.getAge() < 5.5) {
            addValidityNote(Validity.ABORTED, NOTE_INVALID_FORMAT_YOUNG);
        }
        if (test.getFormat() == 6 && test.getAge() >= 5.5) {
            addValidityNote(Validity.ABORTED, NOTE_INVALID_FORMAT_OLD);
        }
        if (test.getFormat() == 6 && !test.isVisual()) {
            addValidityNote(Validity.ABORTED, NOTE_INVALID_FORMAT_AUDIO);
        }

        // Inventory errors over the test
        TestPattern pattern = TestPattern.getForTest(test);
        // Num quarters/halves may be less than complete test, or more than there is data for
        int quarters = pattern.sections();
        // Only blocks that exist both in the pattern and in analysis are examined, so the totals
        // entry at the end is not read when analysis has more entries than sections.
        int end = Math.min(quarters, analysis.length);
        int usableIsis = 0;               // Count of usable trials
        int usableQs = 0;                 // Count of quarters with some usable data
        boolean missingData = false;      // Is at least one quarter incomplete?
        // Which quarters match the condition (only for display)
        String badQs = null;
        String badCRs = null;
        String badANTs = null;
        // A reason for an interrupted/stopped test
        String reason = null;
        for (int q = 0; q < end; q++) {
            // Trials in a block are its targets plus nontargets.
            int numIsis = analysis[q].getTarget() + analysis[q].getNontarget();
            // A quarter with more data than the test pattern's section size is skipped
            if (numIsis > pattern.sectionSize()) {
                continue;
            }
            // See what problem was reported
            if (analysis[q].getInterrupt() > 0) {
                // reason is overwritten on each hit, so an error in the same block wins over an
                // interrupt and the last flagged block decides the wording; badQs collects all
                // flagged blocks.
                reason = REASON_INTERRUPT;
                badQs = addQ(badQs, qname + (q + 1));
            }
            if (analysis[q].getError() > 0) {
                reason = REASON_ERROR;
                badQs = addQ(badQs, qname + (q + 1));
            }
            // Trials from short blocks still count toward usableIsis, which is reported in the
            // NOTE_INVALID_NONE_USABLE message.
            usableIsis += numIsis;
            if (numIsis != pattern.sectionSize()) {
                missingData = true;
            }
            // A quarter counts as usable when at least half of it is present
            if (numIsis >= pattern.sectionSize() / 2) {
                // Only blocks holding at least half a section are checked for the two warning
                // rates below.
                usableQs++;
                // Integer percent of targets answered correctly, e.g. 12 correct of 50 targets
                // gives 1200 / 50 = 24, below 25, so the block is flagged.
                if (100L * analysis[q].getCorrectResponse().getResponseCount() / analysis[q].getTarget() < 25) {
                    badCRs = addQ(badCRs, qname + (q + 1));
                }
                // Integer percent of all trials that were anticipatory, e.g. 3 target plus 3
                // nontarget anticipations over 50 trials gives 600 / 50 = 12, above 10, so the
                // block is flagged.
                if (100 * (analysis[q].getAnticipatoryTarget() + analysis[q].getAnticipatoryNontarget()) / (analysis[q].getTarget() + analysis[q].getNontarget()) > 10) {
                    badANTs = addQ(badANTs, qname + (q + 1));
                }
            }
        }

        // Validity tests
        if (usableQs == 0) {
            // The message shows usable trials against the full pattern size.
            addValidityNote(Validity.ABORTED, MessageFormat.format(NOTE_INVALID_NONE_USABLE, usableIsis, pattern.size()));
        }
        // Any earlier ABORTED note, including format, timing and age notes, ends the check here
        // with NOTE_INVALID added after them.
        if (validity == Validity.ABORTED) {
            /* The ABORTED validity note is the only case we will have no further notes */
            validityNotes.add(NOTE_INVALID);
            return false; // This test is completely unusable
        }
        if (reason != null && badQs != null) {
            // When every section exists and each is complete, the interrupted wording is used;
            // when sections are missing or short, the stopped wording is used.
            if (end >= quarters && !missingData) {
                // These numbers are for the right quarterish amount of data
                addValidityNote(Validity.CAUTION,
                        MessageFormat.format(NOTE_CAUTION_INTERRUPTED, badQs.contains(",") ? 2 : 1, badQs, reason));
            } else {
                addValidityNote(Validity.CAUTION,
                        MessageFormat.format(NOTE_CAUTION_STOPPED, badQs, reason));
            }
        }
        // Hours 6 through 12 pass; a test started at 13:00 or at 5:59 gets a CAUTION note.
        int hour = test.getDate().get(Calendar.HOUR_OF_DAY);
        if (hour < 6 || hour >= 13) {
            // Administered outside the normative study hours
            addValidityNote(Validity.CAUTION,
                    MessageFormat.format(NOTE_CAUTION_TIME, test.getDate().getTime()));
        }
        // A low correct-response rate outranks the caution notes and raises the level to WARNING.
        if (badCRs != null) {
            addValidityNote(Validity.WARNING,
                    MessageFormat.format(NOTE_WARN_CORRECT, badCRs.contains(",") ? 2 : 1, badCRs));
        }
        if (badANTs != null) {
            addValidityNote(Validity.WARNING,
                    MessageFormat.format(NOTE_WARN_ANTICIPATORY, badANTs.contains(",") ? 2 : 1, badANTs));
        }
        // Runs only for tests that were not aborted; it may load norms itself, which interpret
        // then reuses.
        checkEffort();
        // NOTE_VALID is added only when every check above and in checkEffort passed without a
        // note.
        if (validityNotes.isEmpty()) {
            validityNotes.add(NOTE_VALID);
        }
        return true; // This test has at least some usable data
    }

    private void checkEffort() {
        // With fewer than three entries the effort checks are skipped and no notes are added.
        if (analysis.length < 3) {
            return;
        }
        // The last entry holds whole-test totals; more than 6 total omissions counts as excessive.
        Analysis total = analysis[analysis.length - 1];
        // Was anything majorly off?
        boolean excessiveOmissions = total.getOmission() > 6;
        // Norms are loaded here because checkValidity runs before interpret would load them.
        if (norms == null) {
            loadNorms(test);
        }
        // the variability's z-score over the whole test
        boolean excessiveVariance = norms != null && norms.get(Norms.VARIANCE) != null
                && zscore(analysis.length - 1, Norms.VARIANCE) < -4.0;
        // Needs more than 3 commission responses whose mean time is at least the mean correct
        // response time.
        boolean slowCommission = total.getCommissionTimes().getResponseCount() > 3 && total.getCommissionTimes().getMean() >= total.getCorrectResponse().getMean();
        // Needs more than 3 post-commission responses whose mean time is no more than the mean
        // correct response time.
        boolean fastPostCommission = total.getPostCommission().getResponseCount() > 3 && total.getPostCommission().getMean() <= total.getCorrectResponse().getMean();
        if (slowCommission && fastPostCommission) {
            addValidityNote(Validity.CAUTION, NOTE_EFFORT_CONFUSION);
        }
        // Adults with many omissions and excessive variance
        if (test.getAge() > 17.0 && excessiveOmissions && excessiveVariance) {
            // Applies to subjects older than 17 with both excessive omissions and a whole-test
            // variability z-score below -4.
            addValidityNote(Validity.CAUTION, NOTE_EFFORT_EXAGGERATED);
            if (slowCommission && fastPostCommission) {
                // The WARNING note is added after the CAUTION note, so both appear and the level
                // ends at WARNING.
                addValidityNote(Validity.WARNING, NOTE_EFFORT_DELIBERATE);
            }
        }
    }

    /**
     * Compares block's raw measure with the norm for the same block index; for every measure but
     * d' the result is (norm mean − raw) / stddev, so slower, more variable or more error-prone
     * blocks score negative.
     */
    private double zscore(int block, Norms type) {
        Analysis blockAnalysis = analysis[block];
        // Throws if norms has no entry for this measure or the array is shorter than the block
        // index.
        MeanVariance norm = norms.get(type)[block];
        double raw = 0;
        switch (type) {
            case RESPONSE:
                raw = blockAnalysis.getCorrectResponse().getMean();
                break;
            case DPRIME:
                // d' returns early with the difference reversed, so a d' below the norm mean also
                // gives a negative z.
                raw = blockAnalysis.getDPrime();
                /* A higher d' is better, so the sign is reversed */
                return (raw - norm.getMean()) / norm.getStddev();
            case VARIANCE:
                raw = blockAnalysis.getCorrectResponse().getStddev();
                break;
            case COMMISSION:
                // Commissions are a percentage of nontargets, e.g. 9 of 450 gives 2.0.
                raw = 100.0 * blockAnalysis.getCommissionTimes().getResponseCount() / blockAnalysis.getNontarget();
                break;
            case OMISSION:
                // Omissions are a percentage of targets, e.g. 5 of 50 gives 10.0.
                raw = 100.0 * blockAnalysis.getOmission() / blockAnalysis.getTarget();
                break;
        }
        // Example: norm mean 400 ms, stddev 80, raw 520 gives (400 − 520) / 80 = −1.5.
        return (norm.getMean() - raw) / norm.getStddev();
    }

    /**
     * Returns null when neither list has entries; e.g. "Q2" and "Q3, Q4" give "borderline in Q2
     * and abnormal in Q3, Q4".
     */
    private String normalityPhrase(String borderQs, String abnormalQs) {
        String phrase = "";
        if (borderQs == null && abnormalQs == null) {
            return null;
        }
        if (borderQs != null) {
            phrase = "borderline in " + borderQs;
            if (abnormalQs != null) {
                phrase += " and ";
            }
        }
        if (abnormalQs != null) {
            phrase += "abnormal in " + abnormalQs;
        }
        return phrase;
    }

    void checkNorms() {
        int count;
        String qname;
        // Format 1 has four quarters, format 6 two halves; any other format adds no norm or
        // pattern notes.
        if (test.getFormat() == 1) {
            count = 4;
            qname = "Q";
        } else if (test.getFormat() == 6) {
            count = 2;
            qname = "H";
        } else {
            return;
        }
        // Under 12.5 years, commission and omission results also mark a quarter as abnormal.
        boolean child = test.getAge() < 12.5;
        // List of normality quarters, per measurement
        String borderVariance = null;
        String abnormalVariance = null;
        String borderResponse = null;
        String abnormalResponse = null;
        String borderCommission = null;
        String abnormalCommission = null;
        String borderOmission = null;
        String abnormalOmission = null;
        String multipleQs = null;

        // Other result fields
        String quickQs = null;
        String safeQs = null;

        int abnormalQuarters = 0;
        int slowQuarters = 0;
        // Never reads past the available entries when analysis holds fewer than the expected
        // blocks.
        int end = Math.min(count, analysis.length);
        // qmask doubles each pass, giving bit 1, 2, 4, 8 for quarters 1 to 4.
        for (int q = 0, qmask = 1; q < end; q++, qmask <<= 1) {
            // Quarter normal indicators
            boolean vNorm = false; // Not abnormal or borderline on variance
            boolean rNorm = false; // Not abnormal or borderline on response
            boolean cNorm = false; // Not abnormal or borderline on commission
            boolean oNorm = false; // Not abnormal or borderline on omission
            boolean rFast = false; // z-score 1 or more
            boolean cSafe = false; // z-score 1 or more
            // Bands: z ≤ −1.333 is abnormal, −1.333 < z ≤ −1.0 is borderline; e.g. −1.5 is
            // abnormal and −1.125 is borderline.
            double z = zscore(q, Norms.VARIANCE);
            if (z <= Z_ABNORMAL) {
                abnormalVariance = addQ(abnormalVariance, qname + (1 + q));
            } else if (z <= Z_BORDERLINE) {
                borderVariance = addQ(borderVariance, qname + (1 + q));
            } else {
                vNorm = true;
            }
            z = zscore(q, Norms.RESPONSE);
            if (z <= Z_ABNORMAL) {
                abnormalResponse = addQ(abnormalResponse, qname + (1 + q));
            } else if (z <= Z_BORDERLINE) {
                borderResponse = addQ(borderResponse, qname + (1 + q));
            } else {
                rNorm = true;
                // A response z of 1 or more means the raw mean is at least one stddev faster than
                // the norm.
                if (z >= 1) {
                    rFast = true;
                }
            }
            z = zscore(q, Norms.COMMISSION);
            if (z <= Z_ABNORMAL) {
                abnormalCommission = addQ(abnormalCommission, qname + (1 + q));
            } else if (z <= Z_BORDERLINE) {
                borderCommission = addQ(borderCommission, qname + (1 + q));
            } else {
                cNorm = true;
                // A commission z of 1 or more means at least one stddev fewer commissions than the
                // norm.
                if (z >= 1) {
                    cSafe = true;
                }
            }
            z = zscore(q, Norms.OMISSION);
            if (z <= Z_ABNORMAL) {
                abnormalOmission = addQ(abnormalOmission, qname + (1 + q));
            } else if (z <= Z_BORDERLINE) {
                borderOmission = addQ(borderOmission, qname + (1 + q));
            } else {
                oNorm = true;
            }
            // Multiple responses above 10% of targets flag the block, e.g. 6 of 50 targets is 12%.
            if (100.0 * analysis[q].getMultiple() / analysis[q].getTarget() > 10) {
                multipleQs = addQ(multipleQs, qname + (1 + q));
            }

            // Variability or response time outside the normal band marks this quarter's bit.
            if (!vNorm || !rNorm) {
                abnormalQuarters |= qmask;
            }
            if (child) {
                // For children, commission and omission errors also mark a quarter as abnormal
                if (!cNorm || !oNorm) {
                    abnormalQuarters |= qmask;
                }
            }
            // Fast responding while commissions are not normal suggests a speed-first strategy.
            if (rFast && !cNorm) {
                quickQs = addQ(quickQs, qname + (1 + q));
            }
            // Few commissions while response time is not normal suggests a cautious strategy.
            if (cSafe && !rNorm) {
                safeQs = addQ(safeQs, qname + (1 + q));
            }
            // Counts quarters where response time alone is out of the normal band.
            if (!rNorm && vNorm && cNorm && oNorm) {
                slowQuarters++;
            }
        }
        // The worst band in any measure sets the level: one abnormal block gives ABNORMAL even if
        // the rest are borderline.
        if (abnormalVariance != null || abnormalResponse != null || abnormalCommission != null || abnormalOmission != null) {
            normality = Normality.ABNORMAL;
            normNotes.add(NOTE_ABNORMAL);
        } else if (borderVariance != null || borderResponse != null || borderCommission != null || borderOmission != null) {
            normality = Normality.BORDERLINE;
            normNotes.add(NOTE_BORDERLINE);
        } else {
            normality = Normality.NORMAL;
            normNotes.add(NOTE_NORMAL);
            normNotes.add(NOTE_NORMAL2 + (test.isVisual() ? NOTE_NORMAL2_VISUAL : ""));
        }
        // Each fragment begins with a space, so they join into one paragraph note added only when
        // non-empty.
        String paragraph = "";
        String quarters = normalityPhrase(borderVariance, abnormalVariance);
        if (quarters != null) {
            paragraph += MessageFormat.format(NOTE_INCONSISTENT, quarters);
        }
        quarters = normalityPhrase(borderResponse, abnormalResponse);
        if (quarters != null) {
            paragraph += MessageFormat.format(NOTE_RESPONSE_TIME, quarters);
        }
        quarters = normalityPhrase(borderCommission, abnormalCommission);
        if (quarters != null) {
            paragraph += MessageFormat.format(NOTE_IMPULSIVITY, quarters);
        }
        quarters = normalityPhrase(borderOmission, abnormalOmission);
        if (quarters != null) {
            paragraph += MessageFormat.format(NOTE_INATTENTION, quarters);
        }
        if (multipleQs != null) {
            paragraph += MessageFormat.format(NOTE_MULTIPLE, multipleQs);
        }
        if (paragraph.length() > 0) {
            normNotes.add(paragraph);
        }
        // Whole-test totals from the last entry decide whether few actual errors produced an
        // abnormal score.
        Analysis total = analysis[analysis.length - 1];
        if (!child) {
            // && binds tighter than ||, so either abnormal commissions with under 5 commissions or
            // abnormal omissions with under 5 omissions triggers the note.
            if (abnormalCommission != null && total.getCommissionTimes().getResponseCount() < 5
                    || abnormalOmission != null && total.getOmission() < 5) {
                normNotes.add(NOTE_ADULT_ERRORS);
            }
        }
        
        // The mask selects the matching pattern text; e.g. only Q3 and Q4 abnormal gives 4 + 8 =
        // 12, the Half 2 note.
        if (quarterPatterns[abnormalQuarters] != null) {
            patternNotes.add(quarterPatterns[abnormalQuarters]);
        }
        // Exactly one bit set means a single non-normal quarter.
        if (abnormalQuarters == 1 || abnormalQuarters == 2 || abnormalQuarters == 4 || abnormalQuarters == 8) {
            patternNotes.add(NOTE_DISTRACTION);
        }
        if (quickQs != null) {
            patternNotes.add(MessageFormat.format(NOTE_QUICK, quickQs));
        }
        // The cautious-strategy note is skipped when all four quarters qualify.
        if (safeQs != null && !safeQs.equals("Q1, Q2, Q3, Q4")) {
            patternNotes.add(MessageFormat.format(NOTE_SAFE, safeQs));
        }
        // Only format 1 can reach four here, since format 6 loops over two halves.
        if (slowQuarters == 4) {
            patternNotes.add(NOTE_SLUGGISH);
        }
        // A count of 0 adds no note; 1 or more fills the choice message.
        int omissionBlocks = analysis[analysis.length - 1].getOmissionBlocks();
        if (omissionBlocks > 0) {
            patternNotes.add(MessageFormat.format(NOTE_OMISSION_BLOCKS, omissionBlocks));
        }
        // NOTE_NO_PATTERNS appears only when no other pattern note was added.
        if (patternNotes.isEmpty()) {
            patternNotes.add(NOTE_NO_PATTERNS);
        }
    }

    /**
     * Only VALID counts; a CAUTION or WARNING level returns false.
     */
    public boolean isValid() {
        if (validity == Validity.VALID) {
            return true;
        } else {
            return false;
        }
    }

    public String getValidity() {
        return validity.name;
    }

    public String getValidityColor() {
        return validity.color;
    }

    /**
     * Returns the live list, so changes by the caller appear in later reads.
     */
    public List<String> getValidityNotes() {
        return validityNotes;
    }

    public boolean isNormal() {
        if (normality == Normality.NORMAL) {
            return true;
        } else {
            return false;
        }
    }

    public String getNormal() {
        return normality.name;
    }

    public String getNormalColor() {
        return normality.color;
    }

    public List<String> getNormNotes() {
        return normNotes;
    }

    /**
     * Instance fields, set when the object is built, so checkNorms can use them though they are
     * declared later.
     */
    public double Z_ABNORMAL = -1.333, Z_BORDERLINE = -1.0;

    /**
     * Sums the response-time, d' and variability z-scores of three consecutive blocks from base.
     */
    public double getADHDScore() {
        // Sum of the response time, d' and variability z-scores of three consecutive blocks starting at base
        int base = (test.getFormat() == 1 ? 4 : 0);
        // Format 1 starts at block 4 and reads blocks 4, 5, 6; other formats read blocks 0, 1, 2.
        // Without norms or those blocks the score is 0, which never matches.
        if (norms == null || (analysis.length - base < 3)) {
            return 0; // Insufficient data
        }
        return zscore(base + 0, Norms.RESPONSE) + zscore(base + 1, Norms.DPRIME) + zscore(base + 2, Norms.VARIANCE);
    }

    public boolean matchesADHD() {
        // Example: −0.9 + −0.5 + −0.6 = −2.0, below −1.8, so it matches.
        if (getADHDScore() < -1.8) {
            return true;
        } else {
            return false;
        }
    }

    public List<String> getPatternNotes() {
        return patternNotes;
    }

    static final String SUMMARY_NORMAL = I18N.__("The results of this TOVA test are valid and within normal limits.");
    static final String SUMMARY_ADHD = I18N.__("The results of this TOVA test are valid and not within normal limits, and are suggestive of an attention problem including ADHD.");
    static final String SUMMARY_ABNORMAL = I18N.__("The results of this TOVA test are valid and not within normal limits, and are suggestive of an attention problem.");
    static final String SUMMARY_CAUTION_NORMAL = I18N.__("The results of this TOVA test are within normal limits, but must be interpreted with caution (see Test and Response Validity above).");
    static final String SUMMARY_CAUTION_ADHD = I18N.__("The results of this TOVA test are not within normal limits and are suggestive of an attention problem including ADHD, but must be interpreted with caution (see Test and Response Validity above).");
    static final String SUMMARY_CAUTION = I18N.__("The results of this TOVA test are not within normal limits and are suggestive of an attention problem, but must be interpreted with caution (see Test and Response Validity above).");
    static final String SUMMARY_WARNING_NORMAL = I18N.__("While the results of this TOVA test are within normal limits, the overall validity of this test is in question (see Test and response Validity above).");
    static final String SUMMARY_WARNING_ADHD = I18N.__("While the results of this TOVA test are not within normal limits, the overall validity of this test is in question (see Test and response Validity above).");
    static final String SUMMARY_INVALID = I18N.__("The results of this TOVA test are not valid and cannot be interpreted (see Test and Response Validity above).");

    /**
     * Picks a summary from the validity level first, then normality and the ADHD match; ABORTED
     * falls to the default branch.
     */
    public String getSummary() {
        switch (validity) {
            case VALID:
                if (isNormal()) {
                    // A normal result whose ADHD score still matches returns null instead of a
                    // summary.
                    return matchesADHD() ? null : SUMMARY_NORMAL;
                } else if (matchesADHD()) {
                    return SUMMARY_ADHD;
                } else {
                    return SUMMARY_ABNORMAL;
                }
            case CAUTION:
                // Normal with no ADHD match gets the caution-normal text; any other mix not
                // covered next gets SUMMARY_CAUTION.
                if (isNormal() && !matchesADHD()) {
                    return SUMMARY_CAUTION_NORMAL;
                }
                if (!isNormal() && matchesADHD()) {
                    return SUMMARY_CAUTION_ADHD;
                }
                return SUMMARY_CAUTION;
            case WARNING:
                // Under WARNING, a normal result with an ADHD match returns null, and any
                // non-normal result gets SUMMARY_WARNING_ADHD.
                if (isNormal() && !matchesADHD()) {
                    return SUMMARY_WARNING_NORMAL;
                }
                if (isNormal() && matchesADHD()) {
                    return null;
                }
                return SUMMARY_WARNING_ADHD;
            // Reached only for ABORTED, since the other three levels return above.
            default:
                return SUMMARY_INVALID;
        }
    }
}
