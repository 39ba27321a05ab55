package talvator.DMRTAK;

public class DeferredWriter extends AbstractWriter {

  private final Buffer buffer = new Buffer();
  private boolean firstWrite = true;

  public DeferredWriter(Sink sink) {
    super(WriterConfig.DEFAULT, sink);
  }

  @Override
  protected void flush() {
    super.drain(buffer);
  }

  @Override
  public void write(int flags, Buffer header) {
    // The first write goes into the local buffer instead of the given one
    if (firstWrite) {
      // Only the first call is redirected to the local buffer that flush drains. Later calls pass
      // the caller's header through.
      header = buffer;
      firstWrite = false;
    }
    super.write(flags, header);
  }
}
