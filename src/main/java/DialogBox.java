/*
 * Loads a binary map resource into a tile grid with pixel scroll bounds, and loads a text resource
 * split into pages at blank lines, then draws a page's lines through the owner's renderer.
 * readResource fills the shared data buffer and readLine walks it with readPos. loadText must
 * therefore run before drawLines, which reuses that buffer and cursor. load discards data once the
 * tiles are copied, and reset clears the text state.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final class DialogBox {
	private DigitRenderer renderer;
	byte[] tiles;
	int width;
	int height;
	int cameraX;
	int cameraY;
	private GameScreen game;
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;
	private byte[] data;
	private int readPos;
	public int lineIndex;
	int mapLeft;
	int mapTop;
	int mapRight;
	int mapBottom;
	byte direction;
	int selectedIndex;
	int selectedRow;
	private int[] lineOffsets = null;
	private int[] lineLengths = null;
	String bits = "111111";
	public int pageCount;
	
	public DialogBox(GameScreen owner) {
		game = owner;
		renderer = owner.hud;
	}

	public final void load(String fileName) {

		this.readResource(fileName + ".map");

		// The header stores width in byte 0 and height in byte 4, each read as a signed byte, and
		// tile bytes start at offset 8, so a 10 by 8 map copies data[8] through data[87].
		this.width = this.data[0];
		this.height = this.data[4];

		// 复制区域数据
		this.tiles = new byte[this.width * this.height];

		for (int i = 0; i < this.width * this.height; i++) {
			this.tiles[i] = this.data[i + 8];
		}

		this.data = null;
		this.minX = -60;
		this.minY = -60;
		// Bounds are the grid size less a margin of tiles, scaled by 20: a 10-tile-wide map gives
		// maxX = (10 - 5) * 20 = 100, or 60 when the screen is taller than 150 and the margin
		// becomes 7.
		int tileMargin = 5;

		// 检测屏幕高度，调整备用区域
		if (game.screenHeight > 150)
			tileMargin = 7;

		// 计算偏移范围
		this.maxX = (this.width - tileMargin) * 20;
		this.maxY = (this.height - tileMargin) * 20;
	}

	// 读取文件
	private void readResource(String fileName) {

		try {
			InputStream in = this.getClass().getResourceAsStream(fileName);
			byte[] result = new byte[0];

			// 每次读取的字节数
			int buffersize = 6000;
			byte[] buffer = new byte[buffersize];
			int readbytes = 0;
			this.data = null;

			// Each chunk is appended by copying into a fresh array one chunk larger; any
			// exception, including a missing resource, leaves data null.
			while ((readbytes = in.read(buffer)) != -1) {
				// 放大buf
				byte[] newbuf = new byte[result.length + readbytes];
				System.arraycopy(result, 0, newbuf, 0, result.length);
				System.arraycopy(buffer, 0, newbuf, result.length, readbytes);
				result = newbuf;
			}

			this.data = result;
			in.close();
		} catch (Exception e) {
			;
		}

	}

	
	// 读取文本, 空行分页
	public final void loadText(String fileName) {
		this.readResource(fileName + ".txt");
		// The arrays hold one slot per byte plus one, enough for a page per byte. Page 0 starts at
		// offset 0, and each empty line starts a new page just after it, so "A\nB\n\nC" gives page
		// 0 two lines and page 1 offset 5 with one line.
		this.lineOffsets = new int[this.data.length + 1];
		this.lineLengths = new int[this.data.length + 1];
		this.pageCount = 1;
		this.readPos = 0;

		while (this.readPos < this.data.length) {
			if (this.readLine().length() == 0) {
				this.lineOffsets[this.pageCount++] = this.readPos;
			} else {
				++this.lineLengths[this.pageCount - 1];
			}
		}
	}

	public final void drawBits(Graphics gr, int color, int x, int y, boolean isIntro) {
		this.renderer.drawString(gr, x, y, this.bits, isIntro ? 17 : 20, color);
	}

	public final void drawText(Graphics gr, int x, int y, String str,
			int alignment, int color) {
		
		this.renderer.drawString(gr, 20, y, str, 0, color);
	}

	public final void drawLines(Graphics gr, int page, int color, int x,
			int y, int maxLines, boolean vertical) {
		int[] line = { this.lineOffsets[page], this.lineLengths[page] };
		// 设置读取起始位置
		this.readPos = line[0];

		// 循环部分
		for (int l = 0; l < line[1]; ++l) {
			String str = this.readLine();
			// Lines are 15 pixels apart with anchor 17 (TOP | HCENTER), centred horizontally on x.
			this.renderer.drawString(gr, x, y + l * 15, str, 17, color);
		}

		// 保存读取位置
		if (1 < line.length) {
			line[1] = this.readPos;
		}

	}

	private String readLine() {
		String str = null;
		int i = this.readPos;

		// Scans to the next line feed or the end of data and decodes the bytes before it as UTF-8;
		// readPos then moves past the line feed.
		while (i <= this.data.length) {
			String str2;
			if (i == this.data.length || this.data[i] == 10) {
				try {
					str2 = new String(this.data, this.readPos, i - this.readPos, "UTF-8");
					str = str2;
				} catch (Exception e) {
					;
				}
				break;
			}

			++i;
		}

		this.readPos = i + 1;
		return str;
	}

	public final void reset() {
		this.data = null;
		this.lineOffsets = null;
		this.lineLengths = null;
		this.readPos = 0;
		this.lineIndex = 0;
	}
}
