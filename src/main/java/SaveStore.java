/*
 * Saves and restores game state as one record in a record store, through a byte buffer and a
 * cursor. Writing starts with open(name, true), which deletes the store and sets up a 1000-byte
 * buffer. writeInt and writeBytes then append, and close stores the written bytes as a new record.
 * Reading opens with false and loads record 1, and must call readInt and readBytes in the same
 * order used when writing.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveStore {
	private RecordStore store = null;
	private int position = 0;
	private boolean writing = false;
	private byte[] buffer = null;
	
	public SaveStore(GameScreen game) {
	}

	public final boolean open(String fileName, boolean override) {
		// 确保索引从 0 开始
		this.position = 0;
		// 决定是否覆盖现有存档
		try {
			if (override) {
				RecordStore.deleteRecordStore(fileName);
			}
		} catch (Exception e) {
		}
		// 设置写入模式
		this.writing = override;
		// 打开记录存储
		try {
			this.store = RecordStore.openRecordStore(fileName, override);
		} catch (RecordStoreException e) {
			return false;
		}

		// 初始化缓冲区
		if (override) {
			this.buffer = new byte[1000];
		} else {
			try {
				this.buffer = this.store.getRecord(1);
			} catch (RecordStoreException e) {
				return false;
			}
		}

		return true;
	}

	public final void close() {
		try {
			// 写入模式下保存缓冲区
			if (this.writing) {
				// Only the first position bytes are stored; because open deleted the store, this
				// record gets ID 1, which the read path loads.
				this.store.addRecord(this.buffer, 0, this.position);
			}
			this.store.closeRecordStore();
			this.store = null;
		} catch (RecordStoreException e) {
			;
		}

		this.buffer = null;
	}

	// 返回保存的int
	public final int readInt() {
		int i = this.buffer[this.position] & 255;
		int j = this.buffer[this.position + 1] & 255;
		int k = this.buffer[this.position + 2] & 255;
		int m = this.buffer[this.position + 3] & 255;
		// Big-endian: bytes 00 00 01 02 give 258, and masking with 255 stops sign extension of
		// bytes above 127.
		int value = (i << 24) + (j << 16) + (k << 8) + m;
		this.position += 4;
		return value;
	}

	// 读取保存的字节到数组
	public final void readBytes(byte[] dest) {
		System.arraycopy(this.buffer, this.position, dest, 0, dest.length);
		this.position += dest.length;
	}

	public final void writeInt(int value) {
		this.buffer[this.position + 3] = (byte) value;
		this.buffer[this.position + 2] = (byte) (value >> 8);
		this.buffer[this.position + 1] = (byte) (value >> 16);
		this.buffer[this.position] = (byte) (value >>> 24);
		this.position += 4;
	}

	public final void writeBytes(byte[] source) {
		try {
			// Data past the buffer's end is dropped with the cursor left unchanged.
			System.arraycopy(source, 0, this.buffer, this.position, source.length);
			this.position += source.length;
		} catch (Exception e) {
			;
		}

	}

	// 检测RMS是否存在
	public final boolean exists(String fileName) {
		boolean flag = true;
		try {
			// 尝试打开记录存储并关闭
			this.store = RecordStore.openRecordStore(fileName, false);
		} catch (RecordStoreNotFoundException e) {
			flag = false;
		} catch (Exception e) {
			// Any error other than not-found reports the store as present.
			return flag;
		} finally {
			try {
				this.store.closeRecordStore();
			} catch (Exception e2) {
				;
			}

		}
		return flag;
	}
}
