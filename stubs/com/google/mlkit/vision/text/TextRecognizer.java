// A stand-in for ML Kit's TextRecognizer (com.google.mlkit:text-recognition-chinese), which no
// registry here serves. It does the real work with Debian's tesseract: the bitmap is written as a
// PNG to a temporary file and read with `tesseract FILE stdout -l chi_sim+eng --psm 6` on a worker
// thread; the answer comes through a play-services Task, whose listeners run on the main thread as
// ML Kit's do.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TextRecognizer {
  private static final Executor WORKER = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "mlkit-text-standin");
    t.setDaemon(true);
    return t;
  });

  TextRecognizer() {}

  public Task<Text> process(InputImage image) {
    Bitmap bitmap = image.getBitmapInternal();
    return Tasks.call(WORKER, () -> new Text(tesseract(bitmap)));
  }

  private static String tesseract(Bitmap bitmap) throws IOException, InterruptedException {
    File png = File.createTempFile("mlkit-text-", ".png");
    try {
      try (FileOutputStream out = new FileOutputStream(png)) {
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG encoding failed");
      }
      Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "chi_sim+eng", "--psm", "6")
          .redirectError(ProcessBuilder.Redirect.DISCARD)
          .start();
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      try (InputStream in = p.getInputStream()) {
        in.transferTo(text);
      }
      int code = p.waitFor();
      if (code != 0) throw new IOException("tesseract exited with " + code);
      return text.toString(StandardCharsets.UTF_8);
    } finally {
      png.delete();
    }
  }
}
