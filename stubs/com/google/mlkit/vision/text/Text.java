// A stand-in for ML Kit's recognized Text (com.google.mlkit:text-recognition-chinese), which no
// registry here serves: the whole recognized text, lines separated by '\n'.
package com.google.mlkit.vision.text;

public class Text {
  private final String text;

  Text(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
