/*
 * Holds one test session's settings and its recorded event stream, and converts between that
 * stream and one Response per interstimulus interval. Events are the stored form: setEvents clears
 * the cached responses, getResponses rebuilds them lazily with eventsToResponses, and setResponses
 * goes the other way through responsesToEvents. The static EventType fields are shared by every
 * instance and are filled by loadEventTypes or setEventTypes, which must run before
 * responsesToEvents. TestPattern.getForTest supplies the target order from format and version, so
 * both must be set before responsesToEvents or getTypes.
 */
package data;

import db.Transactional;
import db.TransactionalAspect;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class TestInfo extends SessionInfo {
   
	/**
	 * Test type codes. setVisual only ever picks VISUAL or AUDITORY, and AV is not visual, so both
	 * conversions treat AV as auditory.
	 */
	public static short AUDITORY = 0;
	public static short VISUAL = 1;
	public static short AV = 2;
	
   private String tester; //name or ID of the tester?
   private String serial;
   private String version;
   
   private int format; //what format version of TOVA this is
   private int isi;
   private int onTime;
   private int offTime;
   private short testType; 
   private String comments;
   private List<Medication> medications = new ArrayList<Medication>();
   
   private List<TestEvent> events;

   private List<String> errors = new ArrayList<String>();
   private List<Integer> calibrationTimes = new ArrayList<Integer>();
   
   public void setCalibrationTimes(List<Integer> calibrationTimes) {
	   this.calibrationTimes = calibrationTimes;
   }
   
   public List<Integer> getCalibrationTimes() {
	   return calibrationTimes;
   }
   
   /**
    * Integer mean, truncated: 10, 11 and 13 give 34 / 3 = 11. The zero-sum check also keeps an
    * empty list from dividing by zero.
    */
   public long getCalibrationTime() {
	   // Compute average calibration time; 0 when the sum is 0.
	   int sum = 0;
	   for (int t : getCalibrationTimes()) {
		   sum += t;
	   }
	   
	   return sum == 0 ? 0 : sum / getCalibrationTimes().size();
   }
   
   public void setComments(String comments) { this.comments = comments;}
   public String getComments() { return comments; }
   
   public void setErrors(List<String> errors) { this.errors = errors;}
   public List<String> getErrors() { return errors; }
   
   public void setFormat(int format) { this.format = format;}
   public int getFormat() { return format; }
   
   public void setIsi(int isi) { this.isi = isi;}
   public int getIsi() { return isi; }
   
   public void setMedications(List<Medication> medications) { this.medications = medications;}
   public List<Medication> getMedications() {return medications; }
   
   public void setOnTime(int onTime) { this.onTime = onTime;}
   public int getOnTime() { return onTime; }
   
   public void setOffTime(int offTime) { this.offTime = offTime;}
   public int getOffTime() { return offTime; }
   
   public void setSerial(String serial) { this.serial = serial;}
   public String getSerial() {return serial;}
   
   public void setTester(String tester) { this.tester = tester;}
   public String getTester() {return tester;}
      
   public void setVersion(String version) { this.version = version;}
   public String getVersion() { return version; }
   
   public void setTestType(short type) { testType = type; }
   public short getTestType() { return testType; }
   
   public void setVisual(boolean visual) { setTestType(visual?VISUAL:AUDITORY); }
   public boolean isVisual() { if (getTestType() == VISUAL) return true; else return false; }

   /**
    * Replacing the events drops the cached responses, so the next getResponses recomputes them
    * from the new list.
    */
   public void setEvents(List<TestEvent> events) { this.events = events; responses = null;}
   
   public List<TestEvent> getEvents() {return events;}
   
   /**
    * True only when an event list is set and holds at least one event.
    */
   public boolean tookTest() {
	   List<TestEvent> events = getEvents(); 
   
	   if (events != null && events.size() > 0)
	   	return true;
   
	   return false;
   }

   /**
    * Cache for getResponses; null means it must be rebuilt from the events.
    */
   private List<Response> responses;
   /**
    * Responses are kept only as events: they are converted, and setEvents clears the cache, so the
    * next getResponses rebuilds them from those events.
    */
   public void setResponses(List<Response> responses) {
	   setEvents(responsesToEvents(responses));
   }
      
  /**
   * Linear search of the loaded types by code; returns null when none matches, and throws
   * NullPointerException if types were never loaded.
   */
  public static EventType findEvent(String eventCode) {
	  for (EventType e : eventTypes) {
		  if (e.getCode().equals(eventCode)) {
			  return e;
		  }
	  }
	  
	  return null;
  }
  
  /**
   * The match is decided by EventType.equals against the enum constant. A missing type aborts
   * loading with its code and description in the message.
   */
  private static EventType findEvent(List<EventType> events, TovaEvent t) {
	  for (EventType e : events) {
		  if (e.equals(t))
			  return e;
	  }
	  
	  throw new RuntimeException("Unknown test event: "+t.getCode()+" - " + t.getDescription());
  }
  
  /**
   * Reads all EventType rows through TransactionalAspect and resolves the ten fixed types from
   * them.
   */
  @Transactional
  public static void loadEventTypes() {
	  setEventTypes(TransactionalAspect.query(EventType.class));
  }
  
  public static void setEventTypes(List<EventType> events) {
	  eventTypes = events;
	  
	  start = findEvent(events, TovaEvent.TOVA_START);
	  v_off = findEvent(events, TovaEvent.TOVA_VISUAL_FOCUS);
	  v_target = findEvent(events, TovaEvent.TOVA_VISUAL_TARGET);
	  v_nonTarget = findEvent(events, TovaEvent.TOVA_VISUAL_NONTARGET);
	  a_off = findEvent(events, TovaEvent.TOVA_AUDITORY_OFF);
	  a_target = findEvent(events, TovaEvent.TOVA_AUDITORY_TARGET);
	  a_nonTarget = findEvent(events, TovaEvent.TOVA_AUDITORY_NONTARGET);
	  response = findEvent(events, TovaEvent.TOVA_SWITCH1_DOWN);
	  error = findEvent(events, TovaEvent.TOVA_ERROR);
	  interrupt = findEvent(events, TovaEvent.TOVA_STOP);
  }
  
  private static List<EventType> eventTypes;
  
  private static EventType start;
  private static EventType v_off;
  private static EventType v_target;
  private static EventType v_nonTarget;
  private static EventType a_off;
  private static EventType a_target;
  private static EventType a_nonTarget;
  private static EventType response;
  private static EventType error;
  private static EventType interrupt;
  
  public List<Response> getResponses() {
	  if (responses == null)
		  responses = eventsToResponses(getEvents());

	  return responses;
  }
  
  /**
   * Splits the events into one Response per interval, working in microseconds and reporting
   * milliseconds. With isi 2000 ms, onTime 100 ms and no calibration, time starts at 100,000 and
   * the first window ends at 2,000,000. A stimulus at 2,100,500 closes that window and moves time
   * to 2,100,000, then adds 500 to drift and sets time to 2,100,500. A switch-down at 2,450,500
   * then records 350 ms.
   */
  public List<Response> eventsToResponses(List<TestEvent> events) {  
      List<Response> responses = new ArrayList<Response>();
      
      if (events == null || events.isEmpty()) return responses;

	   // Event times are measured from the start of the test.
	  Iterator<TestEvent> it = events.iterator();
	  // Stays 0 when there is no start event, so raw event times are used as they are.
	  long startEventTime = 0;
	  while (it.hasNext()) {
		  TestEvent e = it.next();
		  EventType t = e.getEvent();
		  
		  if (t.equals(TovaEvent.TOVA_START)) {
		 	 startEventTime = e.getTime();
			 break;
		  }
	  }
	      
	  // The second pass restarts at the first event. Events before the start get negative times
	  // and are skipped.
	  it = events.iterator();
      
      long isiTime = getIsi() * 1000L; // ms -> us
      long onTime = getOnTime() * 1000L; // ms -> us
        
      // Compute millisecond-resolution response diffs 
      long time = onTime + getCalibrationTime();
      boolean interrupt = false;
      boolean error = false;
      
      TovaEvent target = isVisual() ? TovaEvent.TOVA_VISUAL_TARGET : TovaEvent.TOVA_AUDITORY_TARGET;
      TovaEvent nontarget = isVisual() ? TovaEvent.TOVA_VISUAL_NONTARGET : TovaEvent.TOVA_AUDITORY_NONTARGET;
      List<Integer> times = new ArrayList<Integer>();
      long drift = 0;
      int count = 0;
      
      while (it.hasNext()) {
    	  TestEvent e = it.next();
	      
	      long eventTime = e.getTime() - startEventTime;
	      
	      if (eventTime < 0) continue;
	      
	      // Crossing into the next ISI closes the current response.
	      if (eventTime >= time + (isiTime - onTime)) {
		      // time marks an onset that lies onTime into its interval, so the boundary above is
		      // the start of the next interval. At most one interval is closed per event.
		      responses.add(new Response(interrupt, error, times));
		      error = false;
		      interrupt = false;
		      times = new ArrayList<Integer>();
			   // Advances the expected onset by one interval; a real stimulus below re-anchors it
			   // to the measured time.
			   time += isiTime;
	      }
	      
		  EventType t = e.getEvent();
	      
	      if (t.equals(target) || t.equals(nontarget)) {
	    	  	  // Positive drift means the stimulus came later than expected. Re-anchoring on
	    	  	  // the actual onset keeps timing error from carrying into later intervals.
	    	  	  drift += (eventTime - time);
    	  	   count ++;
	    	  	time = eventTime;
    	  	   
	      } else if (t.equals(TovaEvent.TOVA_SWITCH1_DOWN)) { //response down
	    	  // Reaction time from the latest onset, truncated toward zero to whole milliseconds.
	    	  // A press before the onset gives a negative value.
	    	  times.add((int)((eventTime - time) / 1000)); // in ms
	    	  
	      } else if (t.equals(TovaEvent.TOVA_STOP)) {
	    	  // Interruption
	    	  interrupt = true;
	    	  
	      } else if (t.equals(TovaEvent.TOVA_ERROR)) {
	    	  error = true;
	      }
      }
      
      // Last ISI.
      responses.add(new Response(interrupt, error, times));      
      
      // Drift is reported only when a stimulus was seen, which keeps count from being zero in the
      // division.
      if (count > 0)
    	   System.err.println(" Avg response drift: " + (drift / count) + "\u00c2\u00b5s over "+count+" responses.");
      
      return responses;
    }
    
  /**
   * Keeps an offset inside one interval: negatives become 0 and values from isi upward become isi
   * - 1, so 2,100,000 with isi 2,000,000 gives 1,999,999.
   */
  private static long clamp(long time, long isi) {
  	return Math.min(Math.max(time, 0), isi - 1);
  }
  
  /**
   * Builds a synthetic stream in microseconds from 0. Start and off come at 0, then each interval
   * gets its stimulus at onTime, off at offTime, each press at onTime plus its clamped reaction
   * time, and error or interrupt markers at its last microsecond. A 350 ms press with onTime 100
   * ms lands at 450,000, which eventsToResponses reads back as 350.
   */
  public List<TestEvent> responsesToEvents(List<Response> responses) {
  	TestPattern pattern = TestPattern.getForTest(this);
  	
	  long isi = getIsi() * 1000L; // ms -> us
	  long onTime = getOnTime() * 1000L; // ms -> us
	  long offTime = getOffTime() * 1000L;
	  long time = 0;

	  EventType off = isVisual() ? v_off : a_off;
	  EventType target = isVisual() ? v_target : a_target;
	  EventType nonTarget = isVisual() ? v_nonTarget : a_nonTarget;
	  
	  List<TestEvent> testEvents = new ArrayList<TestEvent>(responses.size() + 2 * pattern.size() + 2);
	  
	  testEvents.add(new TestEvent(time, start));
	  testEvents.add(new TestEvent(time, off)); // First focus event at 0 seconds
	  
	  for (int i=0; i < responses.size(); i++) {
	    	// Indices past the pattern's set bits read as nontarget.
	    	testEvents.add(new TestEvent(time + onTime, pattern.isTarget(i) ? target : nonTarget));
	    	testEvents.add(new TestEvent(time + offTime, off));
	    	
	    	Response r = responses.get(i);
	    	for (int responseTime : r.getTime()) {
	    		testEvents.add(new TestEvent(time + clamp (onTime + responseTime * 1000L, isi), response));
	    	}
	    	
	    	if (r.isError()) {
	    		testEvents.add(new TestEvent(time + isi - 1, error));
	    	}
	    	
	    	if (r.isInterrupt()) {
	    		testEvents.add(new TestEvent(time + isi - 1, interrupt));
	    	}

	    	time += isi;
	  	}

	  return testEvents;
  }
  
  /**
   * Returns one set per response, in order. Response.errors gets the anticipatory threshold and
   * that interval's target flag, and the iterator's post-commission flag adds POSTCOMMISSION.
   */
  public List<EnumSet<Response.Type>> getTypes(int anticipatoryTime) {
	  TestPattern pattern = TestPattern.getForTest(this);
	  List<EnumSet<Response.Type>> errs = new ArrayList<EnumSet<Response.Type>>();
	  
	  PostCommissionIterator responses = new PostCommissionIterator(getResponses().iterator(), pattern, anticipatoryTime);
	  // Interval index, kept in step with the iterator so each response is matched to its own
	  // pattern bit.
	  int isi=0;
	  
	  while (responses.hasNext()) {
		  Response r = responses.next();
		  EnumSet<Response.Type> e = r.errors(anticipatoryTime, pattern.isTarget(isi));
		  
		  if (responses.isPostCommission())
			  e.add(Response.Type.POSTCOMMISSION);
		  
		  errs.add(e);

		  isi += 1;
	  }
	  
	  return errs;
  }
}
