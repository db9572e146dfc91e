/*
 * Lists the tests of whichever subject the given value model holds. The list is refiltered when
 * that subject changes and reloaded when SubjectTestModel reports changes.
 */
package ui;

import com.jgoodies.binding.value.ValueModel;

import data.SubjectInfo;
import data.TestInfo;

import db.HibernateQueryTableModel;
import db.SubjectTestListener;
import db.SubjectTestModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.hibernate.criterion.Restrictions;

/**
 * A Table Model for listing a subject's tests.
 *
 */

public class TestTableModel extends HibernateQueryTableModel<TestInfo> implements SubjectTestListener
{

   private final ValueModel subject;
   
   public TestTableModel(ValueModel subject)
   {
      // The columns are test type, date and tester, so sort(1) orders the rows by date.
      super(TestInfo.class, "testType", "date", "tester");
      this.subject = subject;
      sort(1);
      
      subject.addValueChangeListener(new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent event) {
            setCriterion();
         }
      });
      setCriterion();
      SubjectTestModel.getInstance().addListener(this);
   }
   
   private void setCriterion()
   {
      Object o = subject.getValue();
      // A subject without an id is treated the same as no subject, and no subject restriction is
      // set.
      if (o == null || ((SubjectInfo)o).getId() == null) {
         setCriterion(null);
      }
      else {
         setCriterion(Restrictions.eq("subject", o));
      }
   }

   public void fireTestsChanged(SubjectInfo s)
   {
      // Reloads only when the changed subject is the one shown; changes to other subjects are
      // ignored.
      if (s.equals(subject.getValue())) {
         updateList();
      }
   }

   public void fireSubjectsChanged()
   {
      updateList();
   }
}
