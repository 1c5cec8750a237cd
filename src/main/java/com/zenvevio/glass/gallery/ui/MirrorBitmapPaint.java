/*
 * Paint whose shader draws a bitmap scaled to the destination rect's width and centered
 * vertically, with mirrored tiles filling any area past the bitmap's edges.
 */
package com.zenvevio.glass.gallery.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class MirrorBitmapPaint extends Paint
{
  private Bitmap shaderBitmap;
  private RectF bounds = new RectF();
  private RectF dstRect = new RectF();

  public void setBitmap(Bitmap shaderBitmap, RectF shaderDstRect)
  {
    // The shader is rebuilt only when the bitmap or the destination rect changes.
    if (this.shaderBitmap == shaderBitmap && dstRect.equals(shaderDstRect)) {
      return;
    }

    this.shaderBitmap = shaderBitmap;
    dstRect.set(shaderDstRect);
    bounds.set(0.0F, 0.0F, shaderBitmap.getWidth(), shaderBitmap.getHeight());

    BitmapShader shader = new BitmapShader(shaderBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
    Matrix matrix = new Matrix();

    // Example: a 200x100 bitmap into a 400x300 rect: scale 2, scaled height 200, vertical shift
    // -(200 - 300) / 2 = +50, centering it with mirrored bands above and below.
    float scale = shaderDstRect.width() * 1.0F / bounds.width();
    matrix.setScale(scale, scale);
    matrix.postTranslate(0.0F, -(bounds.height() * scale - shaderDstRect.height()) / 2.0F);
    shader.setLocalMatrix(matrix);
    setShader(shader);
  }
}
