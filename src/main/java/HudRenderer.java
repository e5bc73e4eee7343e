/*
 * Static helpers that draw HUD text and two-digit numbers with one small system font. Text is
 * looked up by index in the texts array, which GameCanvas's constructor fills through setTexts.
 * The wrapping methods break at newlines or when a line grows past the screen width minus 70
 * pixels, draw each line one lineHeight below the last, and return the index to resume from, or 0
 * when the text is finished.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 负责绘制文本与数字的渲染器
 */
public final class HudRenderer {
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Vertical step between wrapped lines: the font height plus 2 pixels of spacing.
     */
    public static final int lineHeight = font.getHeight() + 2;
    
    // 临时缓冲区，避免每次调用都创建新数组
    static char[] numberChars = new char[4];

    /**
     * All draw methods index this array by textId, so setTexts must be called before any text is
     * drawn.
     */
    static String[] texts;

    /**
     * 获取统一的字体
     */
    public static Font getFont() {
        return font;
    }
    
    /**
     * 设置文本数组
     */
    public static void setTexts(String[] newTexts) {
        texts = newTexts;
    }
    
    /**
     * 将两位数字格式化到字符缓冲区
     */
    public static void formatTwoDigits(int num, int numChars) {
        // Expects 0 to 99. For 47 the tens digit is 4, num becomes 7, and adding 48 turns each
        // into its character, giving '4' and '7'. Values under 10 get a leading '0', so 7 gives
        // '0' and '7'.
        if (num >= 10) {
            int tens = (byte) (num / 10);
            num -= tens * 10;
            tens += 48;
            numberChars[0] = (char) tens;
        } else {
            numberChars[0] = '0';
        }
        num += 48;
        numberChars[1] = (char) num;
        // The shared static buffer is overwritten by every call, and the zero char after the two
        // digits ends the number.
        numberChars[2] = 0;
    }

    /**
     * 绘制字符数组
     */
    public static void drawChars(Graphics g, int x, int y, char[] chars) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        // Draws at most the first two characters in red, advancing by each character's width, and
        // stops early at GameLoop.screenW.
        for (int j = x, i = 0; j < GameLoop.screenW && i < 2; j += font.charWidth(chars[i]), i++) {
            g.setColor(0xFF0000);
            g.drawChar(chars[i], j, y, 0);
        }
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
    
    /**
     * 居中绘制文本
     */
    public static void drawCentered(Graphics g, int centerX, int y, int textId) {
    	// Shifts the left edge by half the text width; a width of 40 at centre 120 starts at x
    	// 100.
    	drawShadowText(g, centerX - (textWidth(textId) >> 1), y, textId);
    }
    
    /**
     * 绘制带阴影的文本
     */
    public static void drawShadowText(Graphics g, int x, int y, int textId) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        
        // The black copy, one pixel down and right, is drawn first so the green text covers it and
        // leaves a shadow.
        g.setColor(0x000000);
        g.drawString(texts[textId], x + 1, y + 1, 0);
        g.setColor(0x00FF00);
        g.drawString(texts[textId], x, y, 0);
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
    
    /**
     * 检查是否还有更多字符
     */
    public static boolean hasMoreChars(int textId,int charIndex) {
        // True while charIndex is before the last character; for a 5-character text, indices 0 to
        // 3 give true and 4 gives false.
        if (charIndex < texts[textId].length() - 1) {
            return true;
        }
        return false;
    }
    
    /**
     * 绘制单行换行文本
     */
    public static int drawWrappedLine(Graphics g, int x, int y, int maxLines, int textId, 
                                  int startChar, boolean hasMoreLines, int textColor) {
        // 保存当前剪裁区域
        int oldClipX = GameLoop.graphics.getClipX();
        int oldClipY = GameLoop.graphics.getClipY();
        int oldClipW = GameLoop.graphics.getClipWidth();
        int oldClipH = GameLoop.graphics.getClipHeight();
        
        // Scans from index 0 and draws at most one line, centred on x. It stops at a newline or at
        // the first character that would pass the width limit; that character is not drawn and its
        // index is returned, while reaching the end returns 0.
        int currentWidth = 0;
        int charWidth;
        char currentChar;
        
        char[] charArray = texts[textId].toCharArray();
        g.setColor(textColor);
        
        int effectiveScreenWidth = GameLoop.screenWidth - 70;
        StringBuffer lineBuffer = new StringBuffer();
        int charIndex;

        // 从首字符开始，遇到换行符或超出行宽即停止
        for (charIndex = 0; charIndex < charArray.length; charIndex++) {
            currentChar = charArray[charIndex];

            // 处理换行符
            if (currentChar == '\n') {
                g.drawString(lineBuffer.toString(), x, y, 
                    Graphics.HCENTER | Graphics.TOP);
                y += lineHeight;
                lineBuffer.setLength(0);
                break;
            } else {
                // 计算字符宽度
                charWidth = font.charWidth(currentChar);
                currentWidth += charWidth;
                
                // 检查是否超出行宽
                if (currentWidth > effectiveScreenWidth) {
                    g.drawString(lineBuffer.toString(), x, y, 
                        Graphics.HCENTER | Graphics.TOP);
                    y += lineHeight;
                    lineBuffer.setLength(0);
                    break;
                } else {
                    lineBuffer.append(currentChar);
                }
            }
        }
        
        // Draws what remains when the text ended before any break; after a break the buffer was
        // already cleared, so nothing is drawn twice.
        if (lineBuffer.length() > 0) {
            g.drawString(lineBuffer.toString(), x, y, 
                Graphics.HCENTER | Graphics.TOP);
            lineBuffer.setLength(0);
        }
        
        // 恢复剪裁区域
        GameLoop.graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        return charIndex == charArray.length ? 0 : charIndex;
    }
    
    /**
     * 绘制换行文本并处理换行
     */
    public static int drawWrappedText(Graphics g, int x, int y, int maxLines, int textId, 
                               int startChar, boolean hasMoreLines) {
        int anchor = 0;
        // hasMoreLines picks the anchor: centred on x when true, top-left at x when false.
        if (hasMoreLines) {
            anchor = Graphics.HCENTER | Graphics.TOP;
        }
        // 保存当前剪裁区域
        int oldClipX = GameLoop.graphics.getClipX();
        int oldClipY = GameLoop.graphics.getClipY();
        int oldClipW = GameLoop.graphics.getClipWidth();
        int oldClipH = GameLoop.graphics.getClipHeight();
        
        int lineCount = 0;
        int currentWidth = 0;
        int charWidth;
        char currentChar;
        
        char[] charArray = texts[textId].toCharArray();
        g.setColor(0xAAAA00);
        
        int effectiveScreenWidth = GameLoop.screenWidth - 70;
        StringBuffer lineBuffer = new StringBuffer();
        int charIndex;

        // Resumes at startChar and counts the lines drawn; currentWidth restarts at each break, so
        // width is measured per line.
        for (charIndex = startChar; charIndex < charArray.length; charIndex++) {
            currentChar = charArray[charIndex];

            // 处理换行符
            if (currentChar == '\n') {
                lineCount++;
                currentWidth = 0;
                g.drawString(lineBuffer.toString(), x, y, anchor);
                y += lineHeight;
                lineBuffer.setLength(0);
                // A maxLines of 0 or less means no line limit. At the limit the returned index
                // points past the newline, so the next call starts on the next line.
                if (maxLines > 0 && lineCount >= maxLines) {
                    charIndex++;
                    break;
                }
            } else {
                // 计算字符宽度
                charWidth = font.charWidth(currentChar);
                currentWidth += charWidth;
                
                // 检查是否超出行宽
                if (currentWidth > effectiveScreenWidth) {
                    lineCount++;
                    // The character that overflowed starts the next line, so its width seeds the
                    // new line's width.
                    currentWidth = charWidth;
                    g.drawString(lineBuffer.toString(), x, y, anchor);
                    y += lineHeight;
                    lineBuffer.setLength(0);
                    // At the line limit the loop stops with charIndex on the overflowing
                    // character, which has not been drawn, so the next call begins with it.
                    if (maxLines > 0 && lineCount >= maxLines) {
                        break;
                    }
                    lineBuffer.append(currentChar);
                } else {
                    lineBuffer.append(currentChar);
                }
            }
        }
        
        if (lineBuffer.length() > 0) {
            g.drawString(lineBuffer.toString(), x, y, anchor);
            lineBuffer.setLength(0);
        }
        
        // 恢复剪裁区域
        GameLoop.graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        // A limit reached at a newline that is the last character moves charIndex to the length,
        // so that case also returns 0.
        return charIndex == charArray.length ? 0 : charIndex;
    }
    
    /**
     * 获取文本宽度
     */
    public static int textWidth(int textId) {
        return font.stringWidth(texts[textId]);
    }
}
