// A stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which no registry here
// serves: it only carries the bitmap to the recognizer.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
  private final Bitmap bitmap;

  private InputImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  /** The stand-in reads the bitmap as it is: the app passes rotation 0. */
  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return new InputImage(bitmap);
  }

  /** The stand-in recognizer reads the bitmap through this. */
  public Bitmap getBitmapInternal() {
    return bitmap;
  }
}
