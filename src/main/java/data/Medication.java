package data;

/**
 * Medication administered during a session.
 */
public class Medication {
    /** The drug name. */
    private String name;
    /** The drug dosage. */
    private double dosage;
    /** The hours between doses. */
    private double interval;
    /** Whether the dosage was a challenge dose. */
    private boolean challenge;

    /** No-arg constructor only for Hibernate. */
    @SuppressWarnings("unused")
    private Medication() { }

    /**
     * Creates a new Medication record.
     * @param name The medication name.
     * @param dosage  The dosage amount.
     * @param interval The hours between dosages.
     * @param challenge Whether the dosage was a challenge dose.
     */
    public Medication(final String name, final double dosage,
            final double interval, final boolean challenge) {
        // The constructor goes through the setters, so any check or side effect added to a setter
        // also applies to new records.
        setName(name);
        setDosage(dosage);
        setInterval(interval);
        setChallenge(challenge);
    }

    /**
     * @param challenge the challenge to set
     */
    public void setChallenge(final boolean challenge) {
        this.challenge = challenge;
    }

    /**
     * @return the challenge
     */
    public boolean isChallenge() {
        return challenge;
    }

    /**
     * @param dosage the dosage to set
     */
    public void setDosage(final double dosage) {
        this.dosage = dosage;
    }

    /**
     * @return the dosage
     */
    public double getDosage() {
        return dosage;
    }

    /**
     * @param interval the interval to set
     */
    public void setInterval(final double interval) {
        this.interval = interval;
    }

    /**
     * @return the interval
     */
    public double getInterval() {
        return interval;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Doubles print with a decimal part. For example, name "A", dosage 5, interval 8 and
        // challenge true gives "A: 5.0 @ 8.0 (Challenge)". A null name prints as "null".
        return getName() + ": " + getDosage() + " @ " + getInterval()
                + (isChallenge() ? " (Challenge)" : "");
    }
}
