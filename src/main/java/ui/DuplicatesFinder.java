package ui;

import data.SessionInfo;
import data.SubjectInfo;
import data.TestInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Entities that have more than one possible parent can make a 2D of those
 * possibilities.  The parent entity with duplicates is typically the
 * SessionInfo class related-to a TestInfo children, and the duplicates are
 * typically SubjectInfo instances that matched the criteria for the related-to
 * parent of the SessionInfo.  Sometimes the list of duplicates can contain
 * only one item, such as a duplicate name that is spelled differently.
 * <p>
 * This class is a helper class that will hold and populate 2D lists containing
 * the parent-children relationships.  A master class can apply all its
 * children to an instance of this class to find duplicates in the entity that
 * it represents.
 */
public class DuplicatesFinder
{
    /**
     * The two lists are parallel. Entry i of dupSubjects holds the candidates that were checked
     * for the test at entry i of dupTests.
     */
    private final ArrayList<SessionInfo> dupTests =  new ArrayList<SessionInfo>();
    private final ArrayList<ArrayList<SubjectInfo>> dupSubjects = new ArrayList<ArrayList<SubjectInfo>>();

    /**
     * Looks for a subject in the list that matches the test's subject.  If one
     * is found it is set as the test's subject and true is returned.  Otherwise
     * the test and a copy of the subjects are recorded as possible duplicates.
     *
     * @param loaded TestInfo
     * @param subjects List of SubjectInfo
     *
     * @return boolean true when a matching subject is in the list
     */
    public boolean setSubject(TestInfo loaded, List<SubjectInfo> subjects)
    {
        SubjectInfo subject1 = loaded.getSubject();
        for ( SubjectInfo subject2 : subjects ) {
            // A match needs equal last and first names (case-sensitive, two nulls count as equal)
            // plus the same birth date, sex and subject ID. The first match wins. Birth dates and
            // IDs must be non-null on both sides, or this throws.
            if ( nameMatches(subject2.getLastName(),subject1.getLastName()) &&
                 nameMatches(subject2.getFirstName(),subject1.getFirstName()) &&
                 subject2.getBirthDate().compareTo(subject1.getBirthDate()) == 0 &&
                 subject2.isMale() == subject1.isMale() &&
                 subject2.getSubject().intValue() == subject1.getSubject().intValue() ) {
                // The test is moved onto the stored subject, so saving it creates no second
                // subject.
                loaded.setSubject(subject2);
                return true;
            }
        }
        // no matching subject was found
        dupTests.add(loaded);
        // The list is copied, so later changes to the caller's list do not alter this record.
        dupSubjects.add(new ArrayList<SubjectInfo>(subjects));
        return false;
    }

    // Does name1 match name2, could be nulls.
    private boolean nameMatches(String name1, String name2)
    {
        if ( name1 == null && name2 == null ) return true;
        else if ( name1 == null || name2 == null ) return false;
        else return name1.equals(name2);
    }

    /**
     * The list of lists of SubjectInfo instances that may be duplicates.
     *
     * @return ArrayList of ArrayList of SubjectInfo
     */
    public ArrayList<ArrayList<SubjectInfo>> getSubjects() { return dupSubjects; }

    /**
     * The corresponding list of SessionInfo instances, having duplicates at
     * the same list index as the subjects were duplicates.
     *
     * @return ArrayList of SessionInfo
     */
    public ArrayList<SessionInfo> getTests() { return dupTests; }
}
