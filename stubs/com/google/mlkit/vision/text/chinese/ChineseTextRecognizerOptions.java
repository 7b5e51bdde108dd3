// A stand-in for ML Kit's ChineseTextRecognizerOptions (com.google.mlkit:text-recognition-chinese),
// which no registry here serves. It selects the Chinese model; the stand-in reads chi_sim+eng.
package com.google.mlkit.vision.text.chinese;

public class ChineseTextRecognizerOptions {
  private ChineseTextRecognizerOptions() {}

  public static class Builder {
    public ChineseTextRecognizerOptions build() {
      return new ChineseTextRecognizerOptions();
    }
  }
}
