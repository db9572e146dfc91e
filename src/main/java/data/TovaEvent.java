/*
 * Lists the kinds of event a test recording can hold, each with a readable description and a code
 * string. TestInfo resolves stored event types against these constants and, when a type is
 * missing, puts this code and description in the error it throws.
 */
package data;

public enum TovaEvent {
   TOVA_START        ("Start test",           "start"),
   TOVA_STOP         ("End of test",          "stop"),
   TOVA_AUDITORY_OFF ("Auditory Off",         "tova auditory off"),
   TOVA_AUDITORY_TARGET   ("Auditory Target",    "tova auditory target"),
   TOVA_AUDITORY_NONTARGET("Auditory Nontarget", "tova auditory nontarget"),
   TOVA_VISUAL_FOCUS      ("Visual Focus",      "tova visual focus point"),
   TOVA_VISUAL_TARGET     ("Visual Target",     "tova visual target"),
   TOVA_VISUAL_NONTARGET  ("Visual Nontarget",  "tova visual nontarget"),
   TOVA_SWITCH1_DOWN      ("Switch down",       "microswitch 1 down"),
   TOVA_SWITCH1_UP        ("Switch up",         "microswitch 1 up"),
   TOVA_PAUSE ("User interrupt", "pause"),
   TOVA_RESUME("User resume", "resume"),
   TOVA_ERROR         ("Hardware error",        "usbd error"),
   TOVA_COUNT_ONE     ("Countdown: one",        "tova count one"),
   TOVA_COUNT_TWO     ("Countdown: two",        "tova count two"),
   TOVA_COUNT_THREE   ("Countdown: three",      "tova count three")   
   ;
   
   private final String description;
   /**
    * Code string that TestInfo puts in its message when a type cannot be resolved.
    */
   private final String code;
   
   TovaEvent(String desc, String code) {
      this.description = desc;
      this.code = code;
   }
   
   public String getDescription() {
      return description;
   }
   
   public String getCode() {
      return code;
   }

}
