package demux.ts;

/**
 * The fields of a transport packet header.
 */
public class TsInfo {
	public int pid;
	public boolean pidStart;
	public boolean transportError;
	/**
	 * 0x10 payload only, 0x20 adaptation field only, 0x30 both.
	 */
	public int adaptationControl;
	public int continuityCount;

	/**
	 * This does not check the sync byte; callers test isValid first.
	 */
	TsInfo(TsRawPacketPart part) {
		int offset = part.getTsSyncOffset();
		// Bit 15 is transport error, bit 14 is unit start, and the low 13 bits are the PID.
		int flags = part.get16(offset + 1);
		pid = flags & 0x1fff;
		pidStart = (flags & 0x4000) != 0;
		transportError = (flags & 0x8000) != 0;
		// The adaptation bits are kept unshifted, so a value of 0 is the reserved code.
		adaptationControl = part.get(offset + 3) & 0x30;
		continuityCount = part.get(offset + 3) & 0x0f;
	}
}
