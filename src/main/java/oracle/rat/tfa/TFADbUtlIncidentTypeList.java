/*
 * Holds four values that are set once in the constructor and read through getters. There are no
 * setters, so an instance never changes after it is created. The type parameters let callers pick
 * the value types.
 */
package oracle.rat.tfa;

/**
 * How an incident ("component:name") is reported: component, error, type tag and severity.
 */
public class TFADbUtlIncidentTypeList<S, I> {

	private S incComponent;
	private S incError;
	private S incType;
	private I incSeverity;

	public TFADbUtlIncidentTypeList(S incComponent, S incError, S incType, I incSeverity) {
		this.incComponent = incComponent;
		this.incError = incError;
		this.incType = incType;
		this.incSeverity = incSeverity;
	}

	public S getIncComponent() {
		return incComponent;
	}

	public S getIncError() {
		return incError;
	}

	public S getIncType() {
		return incType;
	}

	public I getIncSeverity() {
		return incSeverity;
	}
}
