// A stand-in for ML Kit's TextRecognition (com.google.mlkit:text-recognition-chinese), which no
// registry here serves: hands out the tesseract-backed TextRecognizer.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public class TextRecognition {
  private TextRecognition() {}

  public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
    return new TextRecognizer();
  }
}
