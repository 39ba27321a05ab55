package talvator.DMRTAK;

import com.google.zxing.Result;

/**
 * Receives each code the scanner decodes.
 */
public interface DecodeCallback {
    void onDecoded(Result result);
}
