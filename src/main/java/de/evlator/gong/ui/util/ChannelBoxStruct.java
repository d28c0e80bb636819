package de.evlator.gong.ui.util;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;

import java.util.ArrayList;

/**
 * Lays out a channel name inside a box of fixed size (the lower half of the time/channel box of
 * the detail header) and draws it centred. The name stays on one line in the normal size when it
 * fits; otherwise the small size is used and the name is broken at spaces onto as many lines as
 * the box height takes. A line still too wide fades out at the right over fadeStrength pixels.
 */
public class ChannelBoxStruct {

  private final float aSizeNormal, aSizeSmall;
  private final int aBoxWidth;
  private final float aBoxHeight;
  private final int aPad;
  private final float aFadeStrength;
  private final float aLineHeightMult;

  private final ArrayList<String> aLines = new ArrayList<String>();
  private float[] aLineWidths = new float[0];
  private float aSize;
  private float aLineHeight;
  private int aLineCount = -1;

  public ChannelBoxStruct(final float sizeNormal, final float sizeSmall, final int boxWidth, final float boxHeight, final int pad,
      final float fadeStrength, final float lineHeightMult) {
    aSizeNormal = sizeNormal;
    aSizeSmall = sizeSmall;
    aBoxWidth = boxWidth;
    aBoxHeight = boxHeight;
    aPad = pad;
    aFadeStrength = fadeStrength;
    aLineHeightMult = lineHeightMult;
  }

  /**
   * The number of lines laid out; below 0 while nothing is laid out (new or cleared).
   */
  public int getLineCount() {
    return aLineCount;
  }

  public void clear() {
    aLines.clear();
    aLineWidths = new float[0];
    aLineCount = -1;
  }

  public void update(final String text, final TextPaint paint) {
    aLines.clear();
    if (text == null || text.length() == 0) {
      aLineWidths = new float[0];
      aLineCount = 0;
      return;
    }
    final float width = aBoxWidth - 2f * aPad;
    final float oldSize = paint.getTextSize();

    paint.setTextSize(aSizeNormal);
    if (paint.measureText(text) <= width) {
      aSize = aSizeNormal;
      aLines.add(text);
    } else {
      aSize = aSizeSmall;
      paint.setTextSize(aSizeSmall);
      final int maxLines = Math.max(1, (int) ((aBoxHeight - 2f * aPad) / (aSizeSmall * aLineHeightMult)));
      final String[] words = text.trim().split("\\s+");
      StringBuilder line = new StringBuilder();
      for (int i = 0; i < words.length; i++) {
        final String candidate = line.length() == 0 ? words[i] : line + " " + words[i];
        if (line.length() > 0 && paint.measureText(candidate) > width && aLines.size() < maxLines - 1) {
          aLines.add(line.toString());
          line = new StringBuilder(words[i]);
        } else {
          line = new StringBuilder(candidate);
        }
      }
      aLines.add(line.toString());
    }
    aLineHeight = aSize * aLineHeightMult;

    aLineWidths = new float[aLines.size()];
    for (int i = 0; i < aLineWidths.length; i++) {
      aLineWidths[i] = paint.measureText(aLines.get(i));
    }
    paint.setTextSize(oldSize);
    aLineCount = aLines.size();
  }

  /**
   * Draws the lines centred in the box, whose top left corner is the canvas origin.
   */
  public void drawText(final Canvas canvas, final TextPaint paint) {
    if (aLineCount <= 0) {
      return;
    }
    final float oldSize = paint.getTextSize();
    final Paint.Align oldAlign = paint.getTextAlign();
    final Shader oldShader = paint.getShader();
    paint.setTextSize(aSize);
    paint.setTextAlign(Paint.Align.LEFT);

    final Paint.FontMetrics fm = paint.getFontMetrics();
    final float width = aBoxWidth - 2f * aPad;
    final float textHeight = (aLineCount - 1) * aLineHeight + (fm.descent - fm.ascent);
    float baseline = (aBoxHeight - textHeight) / 2f - fm.ascent;

    for (int i = 0; i < aLineCount; i++) {
      final float w = aLineWidths[i];
      if (w > width) {
        // too wide: starts at the padding and fades out before the right edge
        final float right = aPad + width;
        paint.setShader(new LinearGradient(right - aFadeStrength, 0, right, 0, paint.getColor(), paint.getColor() & 0x00ffffff,
            Shader.TileMode.CLAMP));
        canvas.save();
        canvas.clipRect(aPad, 0, right, aBoxHeight);
        canvas.drawText(aLines.get(i), aPad, baseline, paint);
        canvas.restore();
        paint.setShader(oldShader);
      } else {
        canvas.drawText(aLines.get(i), (aBoxWidth - w) / 2f, baseline, paint);
      }
      baseline += aLineHeight;
    }

    paint.setTextSize(oldSize);
    paint.setTextAlign(oldAlign);
  }
}
