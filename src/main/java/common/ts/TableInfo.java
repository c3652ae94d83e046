package common.ts;

/**
 * One table that the ATSC master guide table lists: its table type and PID.
 */
public class TableInfo {
	private final int type;
	private final int pid;

	/**
	 * type is the MGT table type, such as TVCT_CURRENT; pid is 13 bits.
	 */
	public TableInfo(int type, int pid) {
		this.type = type;
		this.pid = pid;
	}

	public int getType() {
		return type;
	}

	public int getPid() {
		return pid;
	}
}
