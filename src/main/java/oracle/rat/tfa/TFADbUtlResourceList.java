package oracle.rat.tfa;

/**
 * The schedule a data type belongs to (profile type, category, command) with its run and purge
 * intervals in seconds.
 */
public class TFADbUtlResourceList<P, C, M, S, U> {

	private P pType;
	private C categoryId;
	private M commandId;
	private S seconds;
	private U purgeSeconds;

	public TFADbUtlResourceList(P pType, C categoryId, M commandId, S seconds, U purgeSeconds) {
		this.pType = pType;
		this.categoryId = categoryId;
		this.commandId = commandId;
		this.seconds = seconds;
		this.purgeSeconds = purgeSeconds;
	}

	public P getPType() {
		return pType;
	}

	public C getCategoryId() {
		return categoryId;
	}

	public M getCommandId() {
		return commandId;
	}

	public S getSeconds() {
		return seconds;
	}

	public U getPurgeSeconds() {
		return purgeSeconds;
	}
}
