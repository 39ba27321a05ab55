/*
 * A protobuf message carrying an int64 timestamp as field 1 and an int32 count as field 2. A
 * Builder collects values together with presence bits, and buildPartial copies only the fields
 * that were set into a new message. Every static parse method goes through the shared PARSER,
 * which fills a fresh Builder through mergeFrom(CodedInputStream) and attaches the partial message
 * to any parse failure. Serialization skips zero values and appends unknown fields, and the
 * serialized size and hash are cached in the inherited memo fields.
 */
package talvator.DMRTAK;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Protobuf message holding a timestamp and a count. */
public final class TimedCount extends ProtoUtil
    implements
    TimedCountOrBuilder {
  private static final long serialVersionUID = 0L;
  static {
    // Registers this class's name with Versioning during class initialization, before the default
    // instance and parser below are created.
    Versioning.register(
        Versioning.Visibility.PUBLIC,
        4,
        29,
        2,
        /* suffix= */ "",
        TimedCount.class.getName());
  }
  // Use TimedCount.newBuilder() to construct.
  private TimedCount(ProtoUtil.Builder<?> builder) {
    super(builder);
  }

  private TimedCount() {
  }

  public static final Descriptors.Descriptor getDescriptor() {
    return TimedCountProto.DESCRIPTOR;
  }

  @Override
  protected FieldAccessorTable internalGetFieldAccessorTable() {
    return TimedCountProto.fields
        .ensureFieldAccessorsInitialized(
            TimedCount.class, Builder.class);
  }

  /**
   * Wire tags derive from field numbers as number << 3 | wire type, so the varint fields 1 and 2
   * read as tags 8 and 16 in mergeFrom.
   */
  public static final int TIMESTAMP_FIELD_NUMBER = 1;
  private long timestamp = 0L;

  /**
   * @return The timestamp.
   */
  @Override
  public long getTimestamp() {
    return timestamp;
  }

  public static final int COUNT_FIELD_NUMBER = 2;
  private int count = 0;

  /**
   * @return The count.
   */
  @Override
  public int getCount() {
    return count;
  }

  /**
   * Tri-state cache: -1 means not yet computed, 1 means initialized, 0 means not; with no required
   * fields, the first call stores 1 and returns true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Zero values are not written, so a message with timestamp 0 and count 0 serializes to just
    // its unknown fields.
    if (timestamp != 0L) {
      output.writeInt64(1, timestamp);
    }
    if (count != 0) {
      output.writeInt32(2, count);
    }
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // A cached size of -1 means not yet computed; this message has no setters, so the size
    // computed on the first call stays valid.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // Each term mirrors a write in writeTo, so the returned size matches the bytes writeTo emits.
    if (timestamp != 0L) {
      size += CodedOutputStream
        .computeInt64Size(1, timestamp);
    }
    if (count != 0) {
      size += CodedOutputStream
        .computeInt32Size(2, count);
    }
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof TimedCount)) {
      // Objects of another type are left to the superclass comparison instead of returning false
      // outright.
      return super.equals(obj);
    }
    TimedCount other = (TimedCount) obj;

    if (getTimestamp()
        != other.getTimestamp()) return false;
    if (getCount()
        != other.getCount()) return false;
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int hash = memoizedHashCode;
    // Zero marks the hash as not yet computed, so a hash that happens to come out as 0 is
    // recomputed on each call.
    if (hash != 0) {
      return hash;
    }
    hash = (779 + getDescriptor().hashCode());
    // Each field adds its field number (multiplier 37) and then its value (multiplier 53), so
    // swapping values between fields changes the hash.
    hash = (37 * hash) + TIMESTAMP_FIELD_NUMBER;
    hash = (53 * hash) + HashUtil.hashLong(
        getTimestamp());
    hash = (37 * hash) + COUNT_FIELD_NUMBER;
    hash = (53 * hash) + getCount();
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static TimedCount parseFromByteBuffer(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every parse overload delegates to PARSER, so all inputs share one decoding path and one
    // error handling path.
    return PARSER.parseFrom(data);
  }
  public static TimedCount parseFromByteBuffer(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TimedCount parseFromByteString(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TimedCount parseFromByteString(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TimedCount parseFromBytes(
      byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static TimedCount parseFromBytes(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static TimedCount parseFromStream(InputStream input)
      throws IOException {
    // The stream variants let IOException through instead of only InvalidProtocolBufferException.
    return ProtoUtil.parseWithIOException(PARSER, input);
  }
  public static TimedCount parseFromStream(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return ProtoUtil.parseWithIOException(
        PARSER,
        input,
        extensionRegistry);
  }
  public static TimedCount parseDelimitedFromStream(InputStream input)
      throws IOException {
    return ProtoUtil.parseDelimitedWithIOException(PARSER, input);
  }
  public static TimedCount parseDelimitedFromStream(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return ProtoUtil
        .parseDelimitedWithIOException(
            PARSER, input, extensionRegistry);
  }

  public static TimedCount parseFromCodedInput(CodedInputStream input)
      throws IOException {
    return ProtoUtil.parseWithIOException(PARSER, input);
  }
  public static TimedCount parseFromCodedInput(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return ProtoUtil.parseWithIOException(
        PARSER,
        input,
        extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // On the default instance toBuilder yields an empty Builder, so newBuilder starts with every
    // field at 0 and no presence bits set.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(TimedCount prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // Any other instance is copied through mergeFrom, which copies only its nonzero fields and its
    // unknown fields.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      Parent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /** Builder for {@link TimedCount}. */
  public static final class Builder extends
      ProtoUtil.Builder<Builder> implements
      TimedCountOrBuilder {
    public static final Descriptors.Descriptor getDescriptor() {
      return TimedCountProto.DESCRIPTOR;
    }

    @Override
    protected FieldAccessorTable internalGetFieldAccessorTable() {
      return TimedCountProto.fields
          .ensureFieldAccessorsInitialized(
              TimedCount.class, Builder.class);
    }

    // Construct using talvator.DMRTAK.TimedCount.newBuilder()
    private Builder() {
    }

    private Builder(
        Parent parent) {
      super(parent);
    }
    @Override
    public Builder clear() {
      super.clear();
      // Clearing the presence bits stops buildPartial0 from copying stale values into the next
      // message.
      bitField0_ = 0;
      timestamp_ = 0L;
      count_ = 0;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return TimedCountProto.DESCRIPTOR;
    }

    @Override
    public TimedCount getDefaultInstanceForType() {
      return TimedCount.getDefaultInstance();
    }

    @Override
    public TimedCount build() {
      TimedCount result = buildPartial();
      // isInitialized on a TimedCount returns true, so this check does not throw for this message.
      if (!result.isInitialized()) {
        throw UninitializedExceptions.newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public TimedCount buildPartial() {
      TimedCount result = new TimedCount(this);
      // When no presence bit is set, the copy is skipped and the message keeps its constructor
      // defaults of 0.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    private void buildPartial0(TimedCount result) {
      int from_bitField0_ = bitField0_;
      // Bit 0x1 tracks timestamp_ and bit 0x2 tracks count_; each setter, each clear method and
      // mergeFrom keep these bits in step with the values.
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.timestamp = timestamp_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        result.count = count_;
      }
    }

    private int bitField0_;

    private long timestamp_ ;
    /**
     * @return The timestamp.
     */
    @Override
    public long getTimestamp() {
      return timestamp_;
    }
    /**
     * @param value The timestamp to set.
     * @return This builder for chaining.
     */
    public Builder setTimestamp(long value) {

      timestamp_ = value;
      // Setting 0 explicitly still marks the field as present, so buildPartial copies that 0.
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearTimestamp() {
      // Clears the bit and the value together, so a cleared field is not copied on build.
      bitField0_ = (bitField0_ & ~0x00000001);
      timestamp_ = 0L;
      onChanged();
      return this;
    }

    private int count_ ;
    /**
     * @return The count.
     */
    @Override
    public int getCount() {
      return count_;
    }
    /**
     * @param value The count to set.
     * @return This builder for chaining.
     */
    public Builder setCount(int value) {

      count_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearCount() {
      bitField0_ = (bitField0_ & ~0x00000002);
      count_ = 0;
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null extension registry fails at once, even though no extensions are read.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          int tag = input.readTag();
          // readTag returns 0 at the end of the input, which ends the loop normally.
          if (tag == 0) {
            done = true;
          } else if (tag == 8) {
            timestamp_ = input.readInt64();
            bitField0_ |= 0x00000001;
          } else if (tag == 16) {
            count_ = input.readInt32();
            bitField0_ |= 0x00000002;
          } else {
            // Unrecognized tags are kept as unknown fields; a false result means an end-group tag
            // was read, which also ends this message.
            if (!super.parseUnknownField(
                input, extensionRegistry, tag)) {
              done = true; // was an endgroup tag
            }
          }
        }
      } catch (InvalidProtocolBufferException e) {
        // Unwraps the exception before rethrowing so the caller sees the underlying parse error.
        throw e.unwrap();
      } finally {
        // Runs on success and on failure alike, so listeners hear about any fields already merged
        // before an exception.
        onChanged();
      } // finally
      return this;
    }


    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof TimedCount) {
        return mergeFrom((TimedCount)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(TimedCount other) {
      // The default instance has nothing to contribute, so merging it returns at once with no
      // change notification.
      if (other == TimedCount.getDefaultInstance()) return this;
      // Only nonzero values overwrite the builder: with count_ at 5, merging a message whose count
      // is 0 leaves count_ at 5.
      if (other.getTimestamp() != 0L) {
        setTimestamp(other.getTimestamp());
      }
      if (other.getCount() != 0) {
        setCount(other.getCount());
      }
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }
  }

  /**
   * The shared default instance has every field at 0 and serves as the starting point for
   * newBuilder and as the result of getDefaultInstance.
   */
  private static final TimedCount DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new TimedCount();
  }

  public static TimedCount getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<TimedCount>
      PARSER = new MessageParser<TimedCount>() {
    @Override
    public TimedCount parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      // Each call gets its own Builder, so PARSER holds no state between parses.
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Every failure path attaches whatever was decoded before the error as the unfinished
        // message.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (WrappedException e) {
        throw e.asInvalidProtocolBufferException()
            .setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Plain I/O errors are wrapped so this method throws only InvalidProtocolBufferException.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      // buildPartial skips the isInitialized check that build performs.
      return builder.buildPartial();
    }
  };

  public static Parser<TimedCount> parser() {
    return PARSER;
  }

  @Override
  public Parser<TimedCount> getParserForType() {
    return PARSER;
  }

  @Override
  public TimedCount getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
