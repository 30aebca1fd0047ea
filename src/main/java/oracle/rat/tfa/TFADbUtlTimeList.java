package oracle.rat.tfa;

/**
 * A time category of the schedule: its frequency, the units of it, and the same span in seconds.
 */
public class TFADbUtlTimeList<F, U, S> {

	private F frequency;
	private U freqUnits;
	private S seconds;

	public TFADbUtlTimeList(F frequency, U freqUnits, S seconds) {
		this.frequency = frequency;
		this.freqUnits = freqUnits;
		this.seconds = seconds;
	}

	public F getFrequency() {
		return frequency;
	}

	public U getFreqUnits() {
		return freqUnits;
	}

	public S getSeconds() {
		return seconds;
	}
}
