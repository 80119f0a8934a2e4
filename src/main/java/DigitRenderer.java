/*
 * Keeps a shared table of 165 images, loaded from numbered PNG files into slots and drawn by slot.
 * Other helpers draw text in the owner's font, a bouncing loading caption, shadowed text, filled
 * or outlined rectangles and vertical gradients. Image slots are static, so every instance and
 * caller sees the same loaded images until a slot is released.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DigitRenderer {
	private static Image[] images = new Image[165];
	private GameScreen game = null;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;

	public DigitRenderer(GameScreen owner) {
		game = owner;
	}

	
	public static void drawImage(int index, Graphics gr, int x, int y) {
		// Anchor 20 is TOP | LEFT, so x and y place the image's top-left corner.
		gr.drawImage(images[index], x, y, 20);
	}

	public static void draw(int index, Graphics gr, int x,
			int y, int anchor) {
		gr.drawImage(images[index], x, y, anchor);

	}

	public static void loadImage(int fileIndex, int slot, String dir) {
		// The slot is cleared first so a failed load leaves it null rather than holding the
		// previous image.
		images[slot] = null;

		try {
			images[slot] = Image.createImage(dir + "/" + fileIndex + ".png");
			System.out.println(dir + "/" + fileIndex + ".png");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	
	public static void releaseImage(int index) {
		images[index] = null;
	  
	}

	
	public final void drawLoading(Graphics gr, int screenWidth, int y, int frame) {
		String[] chars = new String[] { "读", "取", "中", ".", ".", "." };
		int x = (screenWidth - 105) / 2;
		// Six glyphs take turns lifting two pixels, and frame % 7 yields 6 once every seven
		// frames, when none is raised. On a 240-wide screen the first glyph lands at x = (240 -
		// 105) / 2 + 20 = 87, with each later glyph 15 pixels further right.
		int bounce = frame % 7;

		for (int i = 0; i < 6; ++i) {
			int charY;
			// 当前字符上跳
			if (bounce == i) {
				charY = y - 2;
			} else {
				charY = y;
			}

			this.drawShadowString(gr, x + 20, charY, chars[i], 20,
					16777215, 0);
			x += 15;
		}

	}

	public final void drawClipped(Graphics gr, int offset, String text) {
		int length = text.length();
		// The current clip is saved so restoreClip can put it back.
		this.clipX = gr.getClipX();
		this.clipY = gr.getClipY();
		this.clipWidth = gr.getClipWidth();
		this.clipHeight = gr.getClipHeight();
		int i = 0;

		for (char ch; i < length; ++i) {
			ch = text.charAt(i);
			if (ch >= 48 && ch <= 90) {
				this.restoreClip(gr);
			}
		}

		this.restoreClip(gr);
	}

	private void restoreClip(Graphics gr) {
		gr.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
	}

	public static void fillColorRect(Graphics gr, int x, int y,
			int width, int height, int color) {
		gr.setColor(color);
		gr.fillRect(x, y, width, height);
	}

	public static void drawOutline(Graphics gr, int x, int y, int width,
			int height, int color) {
		gr.setColor(color);
		gr.drawRect(x, y, width, height);
	}

	public final void drawString(Graphics gr, int x, int y, String str,
			int anchor, int color) {

		gr.setFont(game.font);
		gr.setColor(color);
		gr.drawString(str, x, y, anchor);
	}
	
	public final void drawShadowString(Graphics gr, int x, int y, String str,
			int anchor, int color, int shadowColor) {
		gr.setFont(game.font);
		gr.setColor(shadowColor);
		// The shadow is drawn first, one pixel down and right, so the main colour paints over it.
		gr.drawString(str, x+1, y+1, anchor);
		gr.setColor(color);
		gr.drawString(str, x, y, anchor);

	}

	public static void drawOutlinedString(Graphics gr, int x, int y, String str,
			int anchor, int color, int outlineColor) {
		gr.setColor(0);
		gr.drawString(str, 2, 2, 20);
		gr.drawString(str, 2, 4, 20);
		gr.drawString(str, 4, 2, 20);
		gr.drawString(str, 4, 4, 20);
		gr.setColor(color);
		gr.drawString(str, 3, 3, 20);
	}


	public static void fillGradient(Graphics gr, int x, int y,
			int width, int height, int fromColor, int toColor) {
		int fromRed = fromColor >> 16 & 255;
		int fromGreen = fromColor >> 8 & 255;
		int fromBlue = fromColor & 255;
		int toRed = toColor >> 16 & 255;
		int toGreen = toColor >> 8 & 255;
		int toBlue = toColor & 255;

		for (int row = 0; row < height; ++row) {
			// Each channel is interpolated per row, multiplying before dividing to keep precision.
			// The last row is height - 1, so from 0x000000 to 0xFF0000 over 4 rows red runs 0, 63,
			// 127, 191 and never reaches toColor.
			int red = fromRed + (toRed - fromRed) * row / height;
			int green = fromGreen + (toGreen - fromGreen) * row / height;
			int blue = fromBlue + (toBlue - fromBlue) * row / height;
			gr.setColor((red << 16) + (green << 8) + blue);
			gr.drawLine(x, y + row, x + width, y + row);
		}

	}

	public static void fillPanel(Graphics gr, int x, int y, int width,
			int height, int color) {
		gr.setColor(16777215);
		gr.fillRect(x, y, 90, 21);
	}
}
