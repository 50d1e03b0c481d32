package unnamed;

/**
 * Transaction log that also saves the cache's transaction log on commit and
 * clears it when the log is cleared.
 */
public final class ConnectionTask extends TransactionLog {
	private AccountDataCache connectionTask;

	public ConnectionTask(final AccountDataCache connectionTask, final ContextMap store, final UpdateMerger account) {
		super(store, account);
		this.connectionTask = connectionTask;
	}

	/**
	 * The cache's log is saved only if the base commit is plain. A failed save turns the status
	 * into CODE_7_1.
	 */
	public final ValueType commit() {
		ValueType status = super.commit();
		if(ValueType.isPlain(status)) {
			try {
				this.connectionTask.saveTxLog();
			} catch (Exception e) {
				status = ValueType.CODE_7_1;
			}
		}
		return status;
	}
	
	/**
	 * The cache's log is cleared first. If that fails, the base log is left as is and CODE_7_1 is
	 * returned.
	 */
	public final ValueType clearLog(){
		try {
			this.connectionTask.clearTxLog();
		} catch (Exception e) {
			return ValueType.CODE_7_1;
		}
		return super.clearLog();
	}
}
