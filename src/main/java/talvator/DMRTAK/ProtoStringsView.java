package talvator.DMRTAK;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/** Read access to a message holding a repeated string field. */
public interface ProtoStringsView extends
    MessageOrBuilder {

  /**
   * @return A list containing the value.
   */
  List<String> getValueList();
  /**
   * @return The count of value.
   */
  int getValueCount();
  /**
   * @param index The index of the element to return.
   * @return The value at the given index.
   */
  String getValue(int index);
  /**
   * @param index The index of the value to return.
   * @return The bytes of the value at the given index.
   */
  ByteString
      getValueBytes(int index);
}
