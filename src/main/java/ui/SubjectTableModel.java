/*
 * Supplies the subject list shown in a table, with free-text search turned into Hibernate
 * criteria. Each space-separated word becomes its own criterion, and a subject matches if any word
 * matches. The model registers with SubjectTestModel, so a saved subject reloads the list.
 */
package ui;

import data.Prefs;
import data.SessionInfo;
import data.SubjectInfo;

import db.HibernateQueryTableModel;
import db.SubjectTestListener;
import db.SubjectTestModel;

import java.text.ParseException;
import java.util.Calendar;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.type.StringType;

import util.SmartCalendarFormat;

public class SubjectTableModel extends HibernateQueryTableModel<SubjectInfo> implements SubjectTestListener
{
	private static final SmartCalendarFormat dateFormat = SmartCalendarFormat.getDateInstance(-1);

	public SubjectTableModel()
	{
		super(SubjectInfo.class, "subject", "lastName", "firstName", "middleName", "birthDate", "male");
		// Sorts by last name (column 1) when names are shown, otherwise by subject number (column
		// 0).
		sort(Prefs.getPrefs().getSubjectUI().isShowName() ? 1 : 0);
		SubjectTestModel.getInstance().addListener(this);
	}

	/**
	 * A blank or null term clears the filter. Otherwise "smith 12" lists subjects matching either
	 * "smith" or "12".
	 */
	public void setSearchTerm(String term)
	{
		term = term == null ? "" : term.trim();
		if(term.length() == 0)
		{
			setCriterion(null);
			return;
		}

		final Disjunction d = Restrictions.disjunction();
		// Consecutive spaces yield empty words, which createCriteria turns into null and which are
		// then skipped.
		String[] terms = term.split(" ");
		for(String t : terms)
		{
			Criterion c = createCriteria(t);
			if(c != null)
				d.add(c);
		}
		setCriterion(d);
	}

	private static Criterion createCriteria(String term)
	{
		if(term == null)
			return null;
		term = term.trim();
		if(term.length() == 0)
			return null;

		// A word that parses as a date matches subjects born that day or having a session between
		// that date and one day later.
		try
		{
			Calendar date = dateFormat.parseObject(term);
			Calendar end = (Calendar)date.clone();
			end.add(Calendar.DATE, 1);
			DetachedCriteria s = DetachedCriteria.forClass(SessionInfo.class).setProjection(Projections.property("subject")).add(Restrictions.between("date", date, end));
			return Restrictions.disjunction().add(Restrictions.eq("birthDate", date)).add(Subqueries.propertyIn("subjectid", s));
		}
		catch(ParseException e)
		{
			// it's not a date, just search for name, etc.
		}

		// Any other word matches a substring of any name part, the exact subject number if the
		// word is an integer, or a substring of a custom field value on the subject or on any of
		// its sessions.
		Junction or = Restrictions.disjunction().add(Restrictions.ilike("lastName", term, MatchMode.ANYWHERE)).add(Restrictions.ilike("firstName", term, MatchMode.ANYWHERE)).add(Restrictions.ilike("middleName", term, MatchMode.ANYWHERE));
		try
		{
			or.add(Restrictions.eq("subject", Integer.parseInt(term)));
		}
		catch(NumberFormatException e)
		{
			// no problem, just don't search for the number.
		}
		String pattern = "%" + term + "%";
		or.add(Restrictions.sqlRestriction("subjectid in (select subjectid from customFields where elt like ?)", pattern, new StringType()));
		or.add(Restrictions.sqlRestriction("subjectid in (select subjectid from sessions where sessionid in (select sessionid from sessionCustomFields where elt like ?))", pattern, new StringType()));
		return or;
	}

	@Override
	public void fireSubjectsChanged()
	{
		updateList();
	}

	/**
	 * Test changes do not alter the subject list, so nothing is reloaded.
	 */
	@Override
	public void fireTestsChanged(SubjectInfo subject)
	{
	}
}
