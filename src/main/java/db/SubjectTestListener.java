package db;

import data.SubjectInfo;

/**
 * Told when subjects or a subject's tests have been saved, deleted,
 * imported or reassigned.
 */
public interface SubjectTestListener
{
	/**
	 * The list of subjects has changed.
	 */
	void fireSubjectsChanged();

	/**
	 * The tests of a subject have changed.
	 *
	 * @param subject the subject whose tests changed
	 */
	void fireTestsChanged(SubjectInfo subject);
}
